/*
 * Stores and deletes the image, video and thumbnail files kept for a profile under a storage key.
 * buildStoragePath forms the key from a user number and a file name taken from the model's URL,
 * then saveProfileMedia writes the files. An image model yields a full image and a thumbnail; a
 * video model yields a thumbnail from one of its frames plus a copy of the video; a combined
 * profile model writes nothing. Bitmaps are encoded as PNG, and each bitmap write catches and logs
 * its own errors.
 */
package com.zalrebex.zangi.profilemedia

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.FileWorker.ImageAndVideoProfileModel
import com.zalrebex.zangi.core.FileWorker.ImageTransferModel
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.zangi.core.FileWorker.VideoTransferModel
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.enummap.MessageContentType
import com.zalrebex.zangi.socios.errors.ImageVideoSaverError
import java.io.ByteArrayOutputStream

object ProfileImageVideoSaver {

    /**
     * Returns a file name, not only an extension: the last URL segment, or a timestamp name when
     * the URL is null. A model that is neither an image nor a combined profile is cast to
     * VideoTransferModel, so any other type throws ClassCastException.
     */
    fun getFileExtension(model: ImageVideoTransferModel) = when (model) {
        is ImageTransferModel -> getImageExtension(model)
        is ImageAndVideoProfileModel -> getProfileExtension(model)
        else -> getVideoExtension(model as VideoTransferModel)
    }

    /**
     * Writes the files as a side effect before returning. Example: user number u1 and image URL
     * /x/y/pic.png give the key u1/pic.png.
     */
    fun buildStoragePath(model: ImageVideoTransferModel, userNumber: String): String {
        val path = userNumber + "/" + getFileExtension(model)
        saveProfileMedia(model, path)
        return path
    }

    fun saveProfileMedia(model: ImageVideoTransferModel, key: String) {
        val thumbPath = StoragePaths.getPath(key, MessageContentType.profileThumb)

        when (model) {
            is ImageTransferModel -> {
                // Both writes read the same model, and the thumbnail write prefers model.thumbPath
                // when set. A failure in the first write does not stop the second, because
                // saveBitmapFile logs its errors.
                saveBitmapFile(model, StoragePaths.getPath(key, MessageContentType.profileImages))
                saveBitmapFile(model, thumbPath, true)
            }
            is ImageAndVideoProfileModel -> return
            else -> {
                val videoPath = StoragePaths.getPath(key, MessageContentType.profileVideos)
                // The thumbnail is written before the video copy. A missing videoUrl makes the
                // thumbnail step log pathError, and the copy is skipped.
                saveBitmapFile(model, thumbPath, true)
                saveVideoFile(model as VideoTransferModel, videoPath)
            }
        }
    }

    /**
     * Deletes all three media kinds for the key, whichever of them were saved.
     */
    fun deleteProfileMedia(cnNumber: String?) {
        val imagePath = StoragePaths.getPath(cnNumber, MessageContentType.profileImages)
        FileManager.deleteFile(imagePath)
        val videoPath = StoragePaths.getPath(cnNumber, MessageContentType.profileVideos)
        FileManager.deleteFile(videoPath)
        val thumbPath = StoragePaths.getPath(cnNumber, MessageContentType.profileThumb)
        FileManager.deleteFile(thumbPath)
    }

    private fun saveVideoFile(model: VideoTransferModel, fullPath: String) {
        val videoUrl = model.videoUrl
        if (videoUrl != null) {
            // Deletes first so the copy replaces any older file at that path.
            FileManager.deleteFile(fullPath)
            FileManager.copyFile(videoUrl, fullPath)
        }
    }

    private fun saveBitmapFile(model: ImageVideoTransferModel, fullPath: String, isThumb: Boolean = false) {
        try {
            val bitmap = loadBitmap(model, isThumb)
            val bytes = bitmap.toPngBytes()
            // Encodes before recycling, since a recycled bitmap can no longer be compressed. The
            // model's own in-memory image is not recycled, because the model still holds it.
            if (!(model is ImageTransferModel && bitmap === model.image)) bitmap.recycle()
            FileManager.deleteFile(fullPath)
            FileManager.saveFile(fullPath, bytes)
        } catch (e: Exception) {
            Logger.error(ProfileImageVideoSaverTag.getTag(), e.localizedMessage)
        }
    }

    private fun loadBitmap(model: ImageVideoTransferModel?, isThumb: Boolean): Bitmap =
        try {
            when (model) {
                is ImageTransferModel -> loadImageBitmap(model, isThumb)
                else -> loadVideoThumbnail(model as VideoTransferModel)
            }
        } catch (e: Exception) {
            throw e
        }

    /**
     * Source order: thumbPath for a thumbnail, then imageUrl (fileUrlError when it fails to
     * decode), then the in-memory image (pathError when absent).
     */
    private fun loadImageBitmap(model: ImageTransferModel, isThumb: Boolean): Bitmap =
        when {
            isThumb && model.thumbPath != null -> BitmapFactory.decodeFile(model.thumbPath, null)
            model.imageUrl != null -> (BitmapFactory.decodeFile(model.imageUrl, null)
                ?: throw ImageVideoSaverError.fileUrlError)
            else -> model.image ?: throw ImageVideoSaverError.pathError
        }

    private fun loadVideoThumbnail(model: VideoTransferModel): Bitmap {
        val videoUrl = model.videoUrl ?: throw ImageVideoSaverError.pathError
        // The reduced MINI_KIND frame is passed with getMaxImageSize to createThumbnail; a null
        // from that call becomes fileUrlError.
        val rawBitmap = ThumbnailUtils.createVideoThumbnail(videoUrl, MediaStore.Video.Thumbnails.MINI_KIND)
        return ImageFileUtils.createThumbnail(rawBitmap, ImageFileUtils.getMaxImageSize(), MainApplication.getMainContext())
            ?: throw ImageVideoSaverError.fileUrlError
    }

    private fun getImageExtension(model: ImageTransferModel) =
        model.imageUrl?.split("/")?.lastOrNull() ?: "${System.currentTimeMillis()}.png"

    private fun getProfileExtension(model: ImageAndVideoProfileModel) =
        if (!model.isVideo) {
            model.fileUrl?.split("/")?.lastOrNull() ?: "${System.currentTimeMillis()}.png"
        } else {
            // For videos only the part before the first dot is kept, so clip.final.mp4 becomes
            // clip; the timestamp fallback keeps .mp4.
            model.fileUrl?.split("/")?.lastOrNull()?.split(".")?.get(0) ?: "${System.currentTimeMillis()}.mp4"
        }

    private fun getVideoExtension(profileModel: VideoTransferModel) =
        profileModel.videoUrl?.split("/")?.lastOrNull()?.split(".")?.get(0) ?: "${System.currentTimeMillis()}.mp4"

    @Throws(ImageVideoSaverError::class)
    private fun Bitmap.toPngBytes(): ByteArray {
        val outStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 does not change the output.
        compress(Bitmap.CompressFormat.PNG, 100, outStream)
        val bytes = outStream.toByteArray()
        // The caller decides whether to recycle the bitmap after encoding.
        return bytes ?: throw ImageVideoSaverError.parseError
    }
}
