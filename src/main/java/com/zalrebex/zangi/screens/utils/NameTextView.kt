/*
 * Shows a display name for the number and email set on it, taking the first non-empty source in a
 * fixed order. While attached to a window it listens for contact-list and profile changes and
 * re-runs invalidateName on each one, and it stops listening on detach. Callers set number, plus
 * email or nikeName if they have them, and call invalidateName themselves for the first fill.
 */
package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.text.TextUtils
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.utils.AppUtils

class NameTextView(context: Context) : TextView(context) {
    var number: String? = null
    var email: String? = null
    var nikeName: String? = null
    private var extId: Long? = null
    var profile: String? = null

    fun invalidateName() {
        text = ""
        if (number == null) {
            text = ""
        }

        // The user's own number shows the localized "you" text and skips every lookup below.
        if (number == UserProfileHelper.getUsername()) {
            text = context.getText(R.string.you)
            return
        }

        // A cached contact comes next, and its extId is kept together with its name.
        val contact = Engine.getInstance().contactService.getContactsCache().findContactByNumber(number, email)


        if (contact != null) {
            text = contact.name
            extId = contact.getExtId()
        }

        var profile1: Profile? = null
        if (text == null || text == "") {
            // Profiles are keyed by the number in plus form. findProfile is tried before
            // getProfile, and a profile only counts if its displayName is non-empty.
            profile1 = ZangiEngine.getInstance().locationService.findProfile(AppUtils.toPlusNumber(number))
            if (profile1 == null) {
                profile1 =
                    ZangiEngine.getInstance().locationService.getProfile(AppUtils.toPlusNumber(number))
            }
            if (profile1 != null && !TextUtils.isEmpty(profile1!!.displayName)) {
                text = profile1!!.displayName
            }
        }

        if (text == null || text == "") {
            // This is the last fallback: the nickname, or else the number with a "+" prefix. That
            // value is never empty, so text is always set by the end of this block.
            if (!TextUtils.isEmpty(nikeName)) {
                text = nikeName
            } else {
                text = "+" + number
            }
        }

        if (text == null || text == "") {
            if (!(TextUtils.isEmpty(email) || !AppConstants.pushEnabled)) {
                text = email
            } else {
                text = "+" + number
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        NotificationCenter.addObservers(
            this,
            { invalidateName() },
            NotificationId.CONTACT_LIST_CHANGED,
            NotificationId.PROFILE_CHANGED
        )
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserverFromAll(this)
    }
}
