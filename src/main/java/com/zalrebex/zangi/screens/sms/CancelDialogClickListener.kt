/*
 * Dialog click listener that ignores every click, whichever button index arrives.
 */
package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        //Do nothing
    }
}
