/*
 * A shared dialog button listener whose click does nothing.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.DialogInterface

internal object EmptyClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // do nothing
    }
}
