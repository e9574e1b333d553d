/*
 * UI-thread step that SendTransfersRunnable posts for one model. It hides the progress bar and
 * looks up stored entries at the model's storage path. If any exist, it adds the model to the
 * fragment's grid using the first entry's field id and date, then refreshes the media count and
 * the grid.
 */
package com.zalrebex.zangi.socios.fragments

import android.view.View
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.profilemedia.ProfileImageVideoSaver

internal class SendTransferUiRunnable(
    private val send: SendTransfersRunnable,
    private val model: ImageVideoTransferModel
) : Runnable {
    override fun run() {
        // The progress bar is hidden even when no entry is found and nothing is added.
        send.outer.mediaProgressBar?.visibility = View.GONE
        val storagePath = ProfileImageVideoSaver.buildStoragePath(
            model,
            UserProfileHelper.getUsername()
        )
        // When the lookup returns null or an empty list, the model is skipped without any message.
        if (ZangiEngine.getInstance().transportService.getSmsListByJid(storagePath).orEmpty().size > 0) {
            val first = ZangiEngine.getInstance().transportService.getSmsListByJid(storagePath)!!.first()!!
            val fieldId = first.fieldId
            val date = first.date!!
            // Only this step's model is added, with true taking it as a video.
            send.outer.addMediaItems(listOf(model), true, fieldId, date)
            // The count is recomputed from the adapter's current items before the grid is told to
            // redraw.
            send.outer.showMediaCount(send.outer.photoGridAdapter?.items)
            send.outer.photoGridAdapter?.notifyDataSetChanged()
        }
    }
}
