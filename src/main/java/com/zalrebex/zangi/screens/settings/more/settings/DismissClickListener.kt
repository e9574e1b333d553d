/*
 * Button listener that closes whichever dialog it is attached to, ignoring the button id.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }
}
