/*
 * A stateless singleton dismiss listener that does nothing when a dialog is dismissed.
 */
package com.zalrebex.zangi.screens.groupcall

import android.content.DialogInterface

internal object EmptyDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        // do nothing on dismiss
    }

}
