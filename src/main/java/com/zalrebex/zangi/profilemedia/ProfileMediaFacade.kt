/*
 * Gives one entry point for profile media work and forwards each call to one long-lived instance
 * of MyAccountDelegate, ProfileMediaRemover or ProfileMediaDownloader. The overloads choose the
 * work by their arguments: downloadFile with a progress callback fetches the full photo or video,
 * while the version without one fetches only the thumbnail.
 */
package com.zalrebex.zangi.profilemedia

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo

object ProfileMediaFacade {

    private val imageVideoDownloader = MyAccountDelegate()
    private val mediaRemover = ProfileMediaRemover()
    private val fileDownloader = ProfileMediaDownloader()

    /**
     * Returns the text before the first dot, so "clip.v2.mp4" becomes "clip" and a name without a
     * dot is returned whole.
     */
    fun getNameWithoutExtension(name: String): String {
        val splitted = name.split(".")
        if (splitted.isNotEmpty()) {
            return splitted[0]
        }
        return name
    }

    fun deleteMedia(media: ImageAndVideo, completition: (isSuccess: Boolean) -> Unit) {
        mediaRemover.deleteMedia(media, completition)
    }

    /**
     * Returns true when the transport service finds a stored media row with this name.
     */
    fun isStored(name: String): Boolean {
        return ZangiEngine.getInstance().transportService.getImageAndVideoByName(name) != null
    }

    fun downloadImageVideo(
        model: ImageVideoTransferModel,
        completition: (isSuccess: Boolean) -> Unit,
        progressCompletition: (currentLoading: Int, allLoading: Int) -> Unit
    ) {
        imageVideoDownloader.sendMedia(model, completition, progressCompletition)
    }

    fun downloadImageVideo(model: ImageVideoTransferModel, completition: (isSuccess: Boolean) -> Unit) {
        imageVideoDownloader.sendMediaWithoutProgress(model, completition)
    }

    fun downloadFile(model: FileTransferBean,
        completition: (isSuccess: Boolean) -> Unit,
        progressCompletition: (currentLoading: Int, allLoading: Int) -> Unit
    ) {
        // The facade takes completion before progress, while downloadMedia takes progress first,
        // so the arguments are reordered here.
        fileDownloader.downloadMedia(model, progressCompletition, completition)
    }

    fun downloadFile(model: FileTransferBean, completition: (isSuccess: Boolean) -> Unit) {
        fileDownloader.downloadThumbnail(model, completition)
    }

}
