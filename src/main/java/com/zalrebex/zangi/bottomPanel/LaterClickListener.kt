/*
 * Stores "true" under Constants.BUCKET_REDOWNLOAD_SHOWN in the BaseScreen settings when its dialog
 * button is clicked, ignoring which dialog and button.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.DialogInterface

import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.screens.BaseScreen

object LaterClickListener : DialogInterface.OnClickListener {
    override fun onClick(p0: DialogInterface?, p1: Int) {
        BaseScreen.getSettings().putString(Constants.BUCKET_REDOWNLOAD_SHOWN, true.toString())
    }

}
