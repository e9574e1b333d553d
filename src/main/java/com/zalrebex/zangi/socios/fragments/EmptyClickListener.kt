/*
 * Stateless dialog click listener whose onClick ignores both the dialog and the clicked index.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.DialogInterface

internal object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
    }
}
