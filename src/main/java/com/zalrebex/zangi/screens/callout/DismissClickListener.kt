package com.zalrebex.zangi.screens.callout

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
    /**
     * Empty on purpose: the dialog's negative button closes the dialog by itself.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Nothing to do; the dialog closes itself on button click
    }
}
