package com.zalrebex.zangi.socios.fragments

import android.content.DialogInterface

/**
 * Does nothing itself when tapped.
 */
internal object DismissClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
