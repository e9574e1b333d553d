/*
 * Downloads a contact's profile photos, videos and thumbnails, and records each finished download
 * in the local media table. The entry points set the bean's type and its remote and local paths
 * for the media kind, then pass it to downloadFile. downloadFile attaches the callbacks to the
 * bean and starts the transfer in FileTransferManager. Only when a transfer reports success does
 * saveToDatabase insert or update the ImageAndVideo row keyed by "<to>/<fileName>", and the
 * caller's completion runs after that save.
 */
package com.zalrebex.zangi.profilemedia

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.FileWorker.FileTransferBean
import com.zalrebex.zangi.core.FileWorker.FileTransferManager
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo
import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.enummap.MessageContentType

class ProfileMediaDownloader {

    /**
     * Fetches the thumbnail stored under "<to>/thumbnails/<base name>.JPEG" without reporting
     * progress. The type is set to image for the transfer, and the caller's type is put back only
     * on success, so the saved row's video flag follows the original media; after a failure the
     * bean keeps the image type. Example: to "42" and fileName "clip.mp4" read
     * "42/thumbnails/clip.JPEG".
     */
    fun downloadThumbnail(bean: FileTransferBean, completion: (success: Boolean) -> Unit) {
        val messageType = bean.messageType
        bean.messageType = MessageType.image
        bean.fileRemotePath =
            "${bean.to}/thumbnails/${ProfileMediaFacade.getNameWithoutExtension(bean.fileName!!)}.JPEG"
        bean.fileUrl =
            StoragePaths.getPath("${bean.to}/${bean.fileName!!}", MessageContentType.profileThumb)
        downloadFile(bean,
            progress = { recived, total ->

            },
            completion = { success ->
                if (!success) {
                    Logger.error(ProfileMediaDownloaderTag.tag, "Thumb image faild to download")
                } else {
                    bean.messageType = messageType
                    saveToDatabase(bean)
                }
                completion(success)
            }
        )
    }

    /**
     * Downloads the full-size photo from "<to>/photos/<fileName>" into the profile images folder,
     * forwards progress, and saves the record only on success.
     */
    private fun downloadImage(
        bean: FileTransferBean,
        completion: (success: Boolean) -> Unit,
        progress: (reseived: Int, total: Int) -> Unit
    ) {
        bean.messageType = MessageType.image
        bean.fileRemotePath = "${bean.to}/photos/${bean.fileName!!}"
        bean.fileUrl =
            StoragePaths.getPath("${bean.to}/${bean.fileName!!}", MessageContentType.profileImages)

        downloadFile(bean,
            progress = { recived, total ->
                progress(recived, total)
            },
            completion = { success ->
                if (!success) {
                    Logger.error(ProfileMediaDownloaderTag.tag, "Original image faild to download")
                } else {
                    saveToDatabase(bean)
                }
                completion(success)
            }
        )
    }

    /**
     * Follows the same flow as downloadImage but uses the video type, the "<to>/videos/" remote
     * folder and the profile videos folder, so saveToDatabase marks the row as a video.
     */
    private fun downloadVideo(
        bean: FileTransferBean,
        completion: (success: Boolean) -> Unit,
        progress: (reseived: Int, total: Int) -> Unit
    ) {
        bean.messageType = MessageType.video
        bean.fileRemotePath = "${bean.to}/videos/${bean.fileName!!}"
        bean.fileUrl =
            StoragePaths.getPath("${bean.to}/${bean.fileName!!}", MessageContentType.profileVideos)

        downloadFile(bean,
            progress = { recived, total ->
                progress(recived, total)
            },
            completion = { success ->
                if (!success) {
                    Logger.error(ProfileMediaDownloaderTag.tag, "Original video faild to download")
                } else {
                    saveToDatabase(bean)
                }
                completion(success)
            }
        )
    }

    private fun downloadFile(
        bean: FileTransferBean,
        progress: (reseived: Int, total: Int) -> Unit, completion: (success: Boolean) -> Unit
    ) {
        // The callbacks are attached to the bean before the transfer starts, so they are in place
        // for its first report; the second completion argument is dropped.
        bean.completition = { success, _ -> completion(success) }
        bean.progressCompletition = { recived, total -> progress(recived, total) }
        FileTransferManager.downloadFile(bean)
    }

    fun downloadMedia(
        model: FileTransferBean,
        progress: (reseived: Int, total: Int) -> Unit,
        completion: (success: Boolean) -> Unit
    ) {
        // A missing file name fails at once, before any path is built from it, and no progress is
        // reported.
        if (model.fileName == null) {
            completion(false)
            return
        }

        // Any type other than image, null included, is downloaded as a video.
        if (model.messageType == (MessageType.image)) {
            downloadImage(model, completion, progress)
        } else {
            downloadVideo(model, completion, progress)
        }
    }

    /**
     * Upserts the row keyed by "<to>/<fileName>": the first search match is updated, otherwise a
     * new ImageAndVideo is inserted. Example: to "42" and fileName "a.mp4" with the video type
     * give path "42/a.mp4" and isVideo true.
     */
    private fun saveToDatabase(bean: FileTransferBean) {
        val path: String? = "${bean.to}/${bean.fileName!!}"
        val media = ZangiEngine.getInstance().transportService.searchImageAndVideo(path!!)!!
        var isNew = false
        var imgeAndVideo: ImageAndVideo? = null
        if (media.size > 0) {
            imgeAndVideo = media[0]
        } else {
            isNew = true
        }

        if (imgeAndVideo == null) {
            imgeAndVideo = ImageAndVideo()
        }

        imgeAndVideo.userNumber = bean.to
        imgeAndVideo.path = "${bean.to}/${bean.fileName!!}"


        val value =
            if (bean.messageType == MessageType.video) true else false

        imgeAndVideo.isVideo = value
        imgeAndVideo.authorName = bean.authorName
        imgeAndVideo.date = bean.postDate
        imgeAndVideo.description = bean.postDescription
        imgeAndVideo.fileName = bean.fileName

        Logger.info("jdoe", " --->>          ${bean.fileName}              ${bean.postDate}")

        if (isNew) {
            ZangiEngine.getInstance().transportService.insertImageAndVideo(imgeAndVideo)
        } else {
            ZangiEngine.getInstance().transportService.updateImageAndVideo(imgeAndVideo)
        }
    }
}
