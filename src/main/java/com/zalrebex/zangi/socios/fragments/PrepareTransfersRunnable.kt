/*
 * Background task that gives each transfer model its author, post time and thumbnail. For each
 * model it then posts a TransferUiRunnable to the UI thread, which may add that model to the
 * fragment's grid.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.UserProfileHelper

internal class PrepareTransfersRunnable(
    val outer: ProfileEditFragment,
    val transfers: MutableList<ImageVideoTransferModel>
) : Runnable {
    override fun run() {
        for (model in transfers) {
            model.isConversationTransfer = false
            model.authorName = UserProfileHelper.getDisplayName()
            // Each model is stamped with the time at which the loop reaches it, so models in one
            // batch can differ.
            model.postDate = System.currentTimeMillis()
            model.conversationId = "123456789"
            // The thumbnail is built on this worker thread before the UI step is posted, so that
            // step reads a thumbPath that is already set.
            val path = outer.createProfileThumb(model)
            model.thumbPath = path
            outer.activityRef?.also { ref ->
                ref.get()?.also { act ->
                    act.runOnUiThread(TransferUiRunnable(this, model))
                }
            }
        }
    }
}
