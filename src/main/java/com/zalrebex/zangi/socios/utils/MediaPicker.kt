/*
 * Starts camera capture and the file gallery for a result, each behind a permission check through
 * PermissionHelper. takePhoto and takeVideo follow the same pattern: if the request reports
 * permission already granted, the capture screen opens at once; otherwise the callback opens it
 * once the user grants. openGallery does the same, but checks against the engine's foreground
 * activity, and the gallery intent is built only while that check passes. Results come back to the
 * caller's onActivityResult under the request code given to startActivityForResult.
 */
package com.zalrebex.zangi.socios.utils

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.util.Pair
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.screens.sms.TakePhotoActivity
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryType.GallerySelectType

class MediaPicker {
    companion object Picker {

        /**
         * A denied request does nothing, because the callback ignores the not-granted case.
         */
        fun takePhoto(activity: Activity) {
            if (PermissionHelper.requestPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            launchPhotoCapture(activity)
                        }
                    }
                })) {
                launchPhotoCapture(activity)
            }
        }

        fun takeVideo(activity: Activity) {
            if (PermissionHelper.requestPermission(activity, 1011, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            launchVideoCapture(activity)
                        }
                    }
                })) {
                launchVideoCapture(activity)
            }
        }

        /**
         * requestCode is passed through unchanged, so the caller decides how the gallery result is
         * recognised.
         */
        fun openGallery(activity: Activity?, _destinationType: GallerySelectType, bundle: Bundle?, requestCode: Int) {
            if (PermissionHelper.checkPermission(Engine.getInstance().foregroundActivity, 1007, true, object : PermissionHelper.PermissionCallback {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, granted: Boolean) {
                        if (granted) {
                            val intent: Intent? = createGalleryIntent(activity, _destinationType, bundle)

                            activity?.startActivityForResult(intent, requestCode)
                        }
                    }
                }
            )) {
                val intent: Intent? = createGalleryIntent(activity, _destinationType, bundle)
                activity?.startActivityForResult(intent, requestCode)
            }

        }

        /**
         * Checks permission again without a callback and returns null when that check fails, so
         * the intent exists only while access is granted.
         */
        private fun createGalleryIntent(activity: Activity?, destinationType: GallerySelectType, bundle: Bundle?): Intent? {
            var intent: Intent? = null
            if (PermissionHelper.checkPermission(Engine.getInstance().foregroundActivity, 1007, true, null)) {
                intent = Intent(activity, ZangiFileGalleryActivity::class.java)
                intent.putExtra("DESTINATION_ENUM_KEY", destinationType)
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                intent.putExtra("SC_IS_PROFILE_SCREEN", true)
                if (bundle != null) {
                    // Added after the fixed extras, so a bundle entry with the same key, such as
                    // "SC_IS_PROFILE_SCREEN", replaces the value set above.
                    intent.putExtras(bundle)
                }
            }
            return intent
        }

        private fun launchPhotoCapture(activity: Activity?) {
            val takePhotoIntent = Intent(activity, TakePhotoActivity::class.java)
            takePhotoIntent.putExtra("capture_from_camera", "photo")
            takePhotoIntent.putExtra("SC_IS_PROFILE_SCREEN", true)
            takePhotoIntent.addFlags(0x01000000)
            takePhotoIntent.addFlags(0x00800000)
            // The image request code lets the caller tell this result apart from the video capture
            // below.
            activity?.startActivityForResult(takePhotoIntent, MainActivity.IMAGE_REQUEST_CODE)
        }

        private fun launchVideoCapture(activity: Activity?) {
            // Differs from the photo launch only in the "video" mode extra, the quality extra and
            // the request code.
            val takePhotoIntent = Intent(activity, TakePhotoActivity::class.java)
            takePhotoIntent.putExtra("capture_from_camera", "video")
            takePhotoIntent.putExtra("SC_IS_PROFILE_SCREEN", true)
            takePhotoIntent.addFlags(0x01000000)
            takePhotoIntent.addFlags(0x00800000)
            // MediaStore reads 0 here as the low-quality setting.
            takePhotoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0)
            activity?.startActivityForResult(takePhotoIntent, MainActivity.VIDEO_REQUEST_CODE)
        }
    }
}
