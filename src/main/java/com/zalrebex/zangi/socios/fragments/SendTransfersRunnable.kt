/*
 * Worker task that marks each transfer model as a non-conversation post and sets its author, time,
 * conversation id and thumbnail. For each model it then posts a SendTransferUiRunnable to the UI
 * thread.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.utils.UserProfileHelper

internal class SendTransfersRunnable(
    val outer: ProfileEditFragment,
    val transfers: MutableList<ImageVideoTransferModel>
) : Runnable {
    override fun run() {
        for (model in transfers) {
            model.isConversationTransfer = false
            model.authorName = UserProfileHelper.getDisplayName()
            model.postDate = System.currentTimeMillis()
            model.conversationId = "123456789"
            // The thumbnail is created before posting, so the UI step reads a thumbPath that is
            // already set.
            model.thumbPath = outer.createProfileThumb(model)
            // With no live activity, this model's UI step is skipped, but the loop still goes on
            // to the later models.
            outer.activityRef?.also { ref ->
                ref.get()?.also { act ->
                    act.runOnUiThread(SendTransferUiRunnable(this, model))
                }
            }
        }
    }
}
