/*
 * Starts the camera to write a photo to a chosen directory, and starts a square crop of an image
 * into a fixed cache file. capturePhoto leads to startCameraCapture, which builds the capture
 * intent and records the target path in the shared lastCapturePath before the camera activity
 * starts. The result handling can then find the file there. cropImage works on its own through the
 * companion and does not depend on a capture.
 */
package com.zalrebex.zangi.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalrebex.sociosnetwork.BuildConfig
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.soundcloud.android.crop.Crop
import java.io.File

class PhotoCaptureHelper(private val activity: Activity) {
    companion object {

        /**
         * Lives in the companion, so every instance shares it, and it can only be written from
         * this class. It is set just before each camera launch and keeps the previous value when a
         * launch is skipped.
         */
        var lastCapturePath: String? = null
            private set

        /**
         * Only the temp directory is created, not the "cropped" file, so each crop writes over the
         * same target.
         */
        private fun getCropCacheDir(): File {
            val dir = File(StoragePaths.tempDir)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            return File(dir.path + "/cropped")
        }

        fun cropImage(src: Uri, requestCode: Int, activity: Activity) {
            ImageFileUtils.isImageFile(src.path)
            val crop: Crop = Crop.of(src, Uri.fromFile(getCropCacheDir()))
            crop.asSquare()
            crop.start(activity, requestCode)
        }
    }

    private fun startCameraCapture(request: Int, path: String?, fileName: String) {
        // Returns without starting the camera when storage is not ready, so lastCapturePath is
        // left unchanged.
        if (!ImageFileUtils.prepareStorage()) {
            return
        }

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        val pictureDirectory: File = File(path)
        if (!pictureDirectory.exists()) {
            pictureDirectory.mkdirs()
        }
        val photoFile: File = File(pictureDirectory.path + "/" + fileName + ".png")

        lastCapturePath = photoFile.absolutePath

        val capturedImageUri: Uri

        // Up to API 23 a file Uri is passed to the camera. Newer versions need a content Uri from
        // the FileProvider with authority applicationId + ".provider", because file Uris exposed
        // to other apps are rejected there.
        if (Build.VERSION.SDK_INT <= 23) {
            capturedImageUri = Uri.fromFile(photoFile)
        } else {
            capturedImageUri = FileProvider.getUriForFile(MainApplication.getContext(), BuildConfig.APPLICATION_ID + ".provider", photoFile)
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri)

        val fileSizeLimit = 3568813L;
        cameraIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, fileSizeLimit);

        cameraIntent.putExtra("return-data", true);

        activity?.startActivityForResult(cameraIntent, request)
    }

    fun capturePhoto(request: Int, path: String, name: String) {
        startCameraCapture(request, path, name)
    }
}
