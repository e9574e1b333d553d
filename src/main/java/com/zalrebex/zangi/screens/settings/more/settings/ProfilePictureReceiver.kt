/*
 * Starts the settings screen's photo flow when a profile-picture broadcast names the screen's own
 * contact and carries a picture URI extra.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.core.utils.PhoneUtils

class ProfilePictureReceiver(private val screen: ProfileSettingsScreen) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val userNumber = intent.getStringExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_USER_NUMBER")
        // The contact id is converted to its form without a plus before comparing, so the
        // broadcast number must arrive in that form to match.
        if (userNumber != null && userNumber == PhoneUtils.toNumberWithoutPlus(screen.contactId, PhoneUtils.getArmenianZipCode(), false) && intent.hasExtra("com.zalrebex.sociosnetwork.PROFILE_PICTURE_URI")) {
            screen.startTakePhoto()
        }
    }
}
