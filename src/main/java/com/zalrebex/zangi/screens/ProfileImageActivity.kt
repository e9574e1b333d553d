package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.screens.sms.gallery.GalleryType
import com.zalrebex.zangi.utils.PhotoCaptureHelper
import java.io.File

/**
 * Shows a profile's photo on the whole screen. The profile comes in PROFILE_IMAGE_KEY; unless
 * "show_only_photo" is set, the menu offers to take a new photo, choose one or delete it, and
 * the result tells the caller which: "take_photo" (the photo's path), PHOTO_URI (the chosen
 * file's path, as the gallery returns it) or "delete" = "delete".
 */
class ProfileImageActivity : AppModeNotifierActivity() {

    private var showOnlyPhoto = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOnlyPhoto = intent.getBooleanExtra("show_only_photo", false)
        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.transitionName = getString(R.string.profile_image_transition_name)
        setContentView(imageView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val key = intent.getStringExtra(PROFILE_IMAGE_KEY)
        if (key != null) {
            // The full profile image is preferred, and the avatar file is the fallback.
            val profileService = Engine.getInstance().zangiProfileService
            var file = File(profileService.getEncrypted(key))
            // An empty image file counts as missing, so the avatar is tried.
            if (!file.exists() || file.length() == 0L) {
                file = File(profileService.getValue(key))
            }
            // If neither file exists, the screen stays plain black.
            if (file.exists()) {
                // decodeFile returns null for a file it cannot decode, which leaves the view
                // empty.
                imageView.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With "show_only_photo" the menu stays empty, but returning true still keeps the up arrow
        // working.
        if (!showOnlyPhoto) {
            menu.add(Menu.NONE, MENU_TAKE_PHOTO, Menu.NONE, R.string.take_photo)
            menu.add(Menu.NONE, MENU_CHOOSE_PHOTO, Menu.NONE, R.string.choose_photo)
            menu.add(Menu.NONE, MENU_DELETE_PHOTO, Menu.NONE, R.string.delete_photo)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            MENU_TAKE_PHOTO -> PhotoCaptureHelper(this).capturePhoto(REQUEST_CAMERA, StoragePaths.getTempDir(), "profile_photo")
            MENU_CHOOSE_PHOTO -> BaseCallScreenFragment.getScreenService()
                .openGallery(this, GalleryType.GallerySelectType.SELECT_IMAGE_FOR_PROFILE, REQUEST_GALLERY, null)
            MENU_DELETE_PHOTO -> {
                // The caller checks for the "delete" key; its value is just the same string.
                setResult(Activity.RESULT_OK, Intent().putExtra("delete", "delete"))
                finish()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera or gallery sets no result and leaves this screen open on the photo.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CAMERA -> {
                // The path comes from PhotoCaptureHelper.lastCapturePath, not from the returned
                // intent.
                setResult(Activity.RESULT_OK, Intent().putExtra("take_photo", PhotoCaptureHelper.lastCapturePath))
                finish()
            }
            REQUEST_GALLERY -> {
                // If the gallery returns no intent, the extra is passed on as null.
                setResult(Activity.RESULT_OK, Intent().putExtra(PHOTO_URI, data?.getStringExtra(PHOTO_URI)))
                finish()
            }
        }
    }

    companion object {
        const val PROFILE_IMAGE_KEY = "com.zalrebex.sociosnetwork.PROFILE_IMAGE_KEY"
        const val PHOTO_URI = "com.zalrebex.sociosnetwork.PHOTO_URI"
        private const val MENU_TAKE_PHOTO = 1
        private const val MENU_CHOOSE_PHOTO = 2
        private const val MENU_DELETE_PHOTO = 3
        /**
         * Request codes must differ from each other so onActivityResult can tell the camera from
         * the gallery.
         */
        private const val REQUEST_CAMERA = 7101
        private const val REQUEST_GALLERY = 7102
    }
}
