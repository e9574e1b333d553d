/*
 * Shows the own profile's display name and a circular avatar for the contact id last passed to
 * notifyValue. notifyValue stores the id and calls startTakePhoto. startTakePhoto reads myProfile
 * from the profile store and looks up a file path for the id. It then either decodes that file
 * into the avatar or asks the store to save the profile's avatar. A missing profile or an empty
 * image falls back to the default avatar drawable.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.app.Activity
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.screens.BaseCallScreenFragment

class ProfileSettingsScreen: BaseCallScreenFragment(), ValueCallback {
    private var avatarView: ImageView? = null
    private var nameView: TextView? = null
    var containerLayout: LinearLayout? = null

    var contactId: String? = null
    private var activity: Activity? = null

    /**
     * Takes the number of the contact whose profile is shown and refreshes the avatar and name.
     */
    override fun notifyValue(o: Any) {
        // Any value that is not a String returns early, leaving contactId and the views unchanged.
        contactId = o as? String ?: return
        startTakePhoto()
    }

    fun startTakePhoto() {
        val zangiProfileService = this.getProfileStore()
        val myProfile = zangiProfileService.myProfile
        if (myProfile == null) {
            avatarView?.setImageResource(R.drawable.ic_default_contact_avatar)
            return
        }
        nameView?.text = ProfileService.getProfileDisplayName(myProfile, getString(R.string.your_name))
        val path = ZangiEngine.getInstance().locationService.getValue(contactId)
        val img = myProfile.img
        if (img != null && img.isNotEmpty()) {
            // Decoding happens only when setFlag returns true for this id; otherwise some profile
            // states trigger a save instead.
            val flag = getProfileStore().setFlag(contactId, true)
            if (flag) {
                val opt = BitmapFactory.Options()
                opt.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT
                opt.outHeight = avatarView?.layoutParams?.height ?: 0
                opt.outWidth = avatarView?.layoutParams?.width ?: 0
                val bitmap = BitmapFactory.decodeFile(path, opt)
                // decodeFile returns null for a missing or undecodable file, and the avatar then
                // keeps its previous image.
                if (bitmap != null) {
                    avatarView?.setImageBitmap(ImageFileUtils.toCircle(bitmap, 0))
                }
            } else if (myProfile.state == 1 || myProfile.state == 5 || myProfile.state == 2) {
                getProfileStore().saveProfile(myProfile, contactId, "avatar")
            }
        } else {
            avatarView?.setImageResource(R.drawable.ic_default_contact_avatar)
        }
    }
}
