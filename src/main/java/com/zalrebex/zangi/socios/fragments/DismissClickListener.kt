/*
 * Shared dialog button listener whose only action is to dismiss the dialog it was clicked in.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.DialogInterface

internal val DismissClickListener = object : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
