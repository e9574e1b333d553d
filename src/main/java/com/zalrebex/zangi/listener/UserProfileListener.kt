package com.zalrebex.zangi.listener

import android.graphics.Bitmap
import com.zalrebex.zangi.socios.components.ProfileModel

/**
 * Opens a user's profile page, and receives the image loaded for a profile model.
 */
interface UserProfileListener {
    fun openUserProfileInfoPage(userId: String?)
    fun onUserImageLoaded(profileModel: ProfileModel, bitmap: Bitmap)
}
