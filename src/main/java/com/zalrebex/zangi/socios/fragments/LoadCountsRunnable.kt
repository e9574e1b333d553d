/*
 * Background task that fetches the current user's stored items from the transport service, counts
 * videos and photos, and passes the counts to CountCheckRunnable on the UI thread.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.UserProfileHelper

internal class LoadCountsRunnable(val outer: ProfileEditFragment, val showVideo: Boolean) : Runnable {
    override fun run() {
        val `in` = ZangiEngine.getInstance().transportService.getSmsList(
            UserProfileHelper.getUsername()
        )
        var videoCount = 0
        var photoCount = 0
        for (item in `in`.orEmpty()) {
            // Any item not flagged as video is counted as a photo, including a null item. A null
            // list gives zero of each.
            if (item?.isVideo == true) videoCount++ else photoCount++
        }
        // If the activity is gone, the counts are dropped and neither the picker nor the toast
        // appears.
        outer.activityRef?.also { ref ->
            ref.get()?.also { act ->
                act.runOnUiThread(CountCheckRunnable(this, videoCount, photoCount))
            }
        }
    }
}
