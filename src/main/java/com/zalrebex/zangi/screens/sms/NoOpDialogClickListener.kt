/*
 * Dialog click listener that ignores every click, whichever button was pressed.
 */
package com.zalrebex.zangi.screens.sms

import android.content.DialogInterface

internal object NoOpDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, i: Int) {
        /*do nothing*/
    }
}
