package com.zalrebex.zangi.screens.sms

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.zalrebex.sociosnetwork.BuildConfig
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.sms.gallery.GalleryTransferManager
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import java.io.File

/**
 * Takes a photo or a video ("capture_from_camera": "photo" or "video") with the device's camera
 * app. For a profile screen (SC_IS_PROFILE_SCREEN) the shot goes to the profile media screen, which
 * uploads it to the profile, and that screen's result goes back; otherwise the shot becomes the
 * selection of the image editor, which sends it to the open chat.
 */
class TakePhotoActivity : AppModeNotifierActivity() {

    private var capturePath: String? = null
    private var isVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cleared in onDestroy only while it still points here, so a newer instance is not wiped
        // by an older one's destroy.
        instance = this
        isVideo = intent.getStringExtra("capture_from_camera") == "video"
        // A saved path means the camera app was already started before recreation; starting it
        // again would open a second capture and lose the file its result refers to.
        capturePath = savedInstanceState?.getString(CAPTURE_PATH_KEY)
        if (capturePath == null) {
            startCapture()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(CAPTURE_PATH_KEY, capturePath)
    }

    override fun onDestroy() {
        if (instance === this) {
            instance = null
        }
        super.onDestroy()
    }

    private fun startCapture() {
        val dir = File(StoragePaths.tempDir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        // For example "capture_1700000000000.jpg", or ".mp4" for video.
        val file = File(dir, "capture_" + System.currentTimeMillis() + if (isVideo) ".mp4" else ".jpg")
        capturePath = file.absolutePath
        val uri: Uri = if (Build.VERSION.SDK_INT <= 23) {
            Uri.fromFile(file)
        } else {
            FileProvider.getUriForFile(MainApplication.getContext(), BuildConfig.APPLICATION_ID + ".provider", file)
        }
        val capture = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        capture.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        // Lets the camera app write the shot into our file through the content URI.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // Video quality is passed on only when the caller gave one.
        if (intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {
            capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0))
        }
        // With no camera app the caller gets RESULT_CANCELED at once.
        if (capture.resolveActivity(packageManager) == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        startActivityForResult(capture, CAPTURE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The profile media screen saved the shot or was left; its result goes on to the profile.
        if (requestCode == PROFILE_MEDIA_REQUEST_CODE) {
            setResult(resultCode)
            finish()
            return
        }
        if (requestCode != CAPTURE_REQUEST_CODE) {
            return
        }
        val path = capturePath
        // An OK result whose file was never written is treated like a cancel.
        if (resultCode != Activity.RESULT_OK || path == null || !File(path).exists()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        val forProfile = intent.getBooleanExtra("SC_IS_PROFILE_SCREEN", false)
        // A profile shot belongs to no conversation, so jid is "" and IS_FOR_GROUP is false.
        val conversation = if (forProfile) null else ChatScreenManager.currentConversation
        val jid = conversation?.conversationJid ?: ""
        // Drops any earlier selection so the shot is the only item handed on.
        GalleryTransferManager.clear()
        if (isVideo) {
            // Bucket and id 0: the shot is not a media store item.
            GalleryTransferManager.createVideoTransfer(VideoEntry(0, 0, System.currentTimeMillis(), path), jid)
        } else {
            GalleryTransferManager.createPhotoTransfer(PhotoEntry(0, 0, System.currentTimeMillis(), path, 0), jid)
        }
        val bundle = Bundle()
        bundle.putString("DESTINATION_NUMBER_KEY", jid)
        bundle.putBoolean("IS_FOR_GROUP", conversation?.isGroup == true)
        if (forProfile) {
            // No finish() here: this screen waits for PROFILE_MEDIA_REQUEST_CODE and passes that
            // result on.
            NotificationHelper.getInstance().screenService.startActivityForResult(this, PROFILE_MEDIA_REQUEST_CODE, bundle)
            return
        }
        NotificationHelper.getInstance().screenService.startEditGalleryActivity(this, bundle)
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        private const val CAPTURE_REQUEST_CODE = 2911
        private const val PROFILE_MEDIA_REQUEST_CODE = 2912
        private const val CAPTURE_PATH_KEY = "capture_path"

        @JvmStatic
        var instance: TakePhotoActivity? = null
            private set
    }
}
