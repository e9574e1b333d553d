/*
 * A single shared dialog button listener that only closes the dialog it is attached to.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.DialogInterface

internal object DismissOnClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    } }
