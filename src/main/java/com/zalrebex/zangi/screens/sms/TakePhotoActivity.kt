package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore

/**
 * Takes a photo or a video ("capture_from_camera" extra: "photo" or "video") with the device's
 * camera app and hands its result back to the caller unchanged.
 */
class TakePhotoActivity : AppModeNotifierActivity() {

    companion object {
        private const val CAPTURE_REQUEST = 1

        /** The capture screen while it is open. */
        var instance: TakePhotoActivity? = null
            private set
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        if (savedInstanceState != null) return
        val isVideo = intent.getStringExtra("capture_from_camera") == "video"
        val capture = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
        if (isVideo && intent.hasExtra(MediaStore.EXTRA_VIDEO_QUALITY)) {
            capture.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, intent.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0))
        }
        if (capture.resolveActivity(packageManager) == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        startActivityForResult(capture, CAPTURE_REQUEST)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAPTURE_REQUEST) {
            setResult(resultCode, data)
            finish()
        }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }
}
