/*
 * UI-thread step that PrepareTransfersRunnable posts for one model. It hides the progress bar and
 * looks up stored entries at the model's storage path. If any exist, it adds the model to the grid
 * using the first entry's field id and date, then refreshes the count and the grid.
 */
package com.zalrebex.zangi.socios.fragments

import android.view.View
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.profilemedia.ProfileImageVideoSaver

internal class TransferUiRunnable(
    private val prepare: PrepareTransfersRunnable,
    private val model: ImageVideoTransferModel
) : Runnable {
    override fun run() {
        // The progress bar is hidden even when the lookup finds nothing and no item is added.
        prepare.outer.mediaProgressBar?.visibility = View.GONE
        val storagePath = ProfileImageVideoSaver.buildStoragePath(
            model,
            UserProfileHelper.getUsername()
        )
        // When the lookup returns null or an empty list, the model is dropped without any message.
        if (ZangiEngine.getInstance().transportService.getSmsListByJid(storagePath).orEmpty().size > 0) {
            val first = ZangiEngine.getInstance().transportService.getSmsListByJid(storagePath)!!.first()!!
            val fieldId = first.fieldId
            val date = first.date!!
            // Only this step's model is passed in, and false takes it as a photo.
            prepare.outer.addMediaItems(listOf(model), false, fieldId, date)
            // The count is recomputed from the adapter's items after the add, so it includes this
            // model.
            prepare.outer.showMediaCount(prepare.outer.photoGridAdapter?.items)
            prepare.outer.photoGridAdapter?.notifyDataSetChanged()
        }
    }
}
