/*
 * Runs on the UI thread once LoadCountsRunnable has counted the user's stored media, and either
 * opens the media picker or shows a limit toast.
 */
package com.zalrebex.zangi.socios.fragments

import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

internal class CountCheckRunnable(
    private val loader: LoadCountsRunnable,
    private val videoCount: Int,
    private val photoCount: Int
) : Runnable {
    override fun run() {
        // Only open the chooser while below the video and photo limits
        if (videoCount <= 3 && photoCount <= 10) {
            // The bounds are inclusive: with 3 videos and 10 photos the picker still opens, but a
            // fourth video or an eleventh photo shows the toast. The loader's showVideo flag is
            // passed straight to the sheet.
            loader.outer.showMediaPickerSheet(loader.showVideo)
        } else {
            Toast.makeText(MainApplication.context, R.string.sc_you_can_add, Toast.LENGTH_LONG).show()
        }
    }
}
