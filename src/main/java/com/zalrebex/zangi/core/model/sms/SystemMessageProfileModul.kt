/*
 * Turns a notification message whose msgInfo holds SystemMessageInfo JSON into a plain single-chat
 * text message from the number in that JSON. It then makes the local profile for that number match
 * the label and image. getSystemMessageProfile is the public entry point. It edits the given
 * message in place and returns it, and it runs the profile step only after the message fields are
 * set.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.google.gson.Gson

object SystemMessageProfileModul {
    /**
     * A missing profile is created with the label as its first name. An existing one changes only
     * when an image is given, and its image is downloaded again only when the file name differs
     * from the stored img.
     */
    private fun systemMessageProfileCreateOrUpdate(number: String, systemMessageInfo: SystemMessageInfo) {
        val profile = ZangiEngine.getInstance().location.getProfile(number)
        val image = systemMessageInfo.image
        val bucket = image?.bucket ?: ""
        val key = image?.key ?: ""

        if (profile == null) {
            val contactProfile = Profile()
            contactProfile.firstName = systemMessageInfo.label
            contactProfile.lastName = ""
            ZangiEngine.getInstance().location.updateProfile(contactProfile, number)
            if (image != null) {
                // The path joins bucket and key with an asterisk, so bucket "b" and key "k" give
                // "b*k".
                contactProfile.path = bucket + "*" + key
                ProfileService.getInstance().downloadProfileImage(contactProfile, number, "avatar", bucket, key, image.filename)
            }
        } else {
            if (image != null) {
                if (profile.img != image.filename) {
                    profile.firstName = systemMessageInfo.label
                    ProfileService.getInstance().saveProfile(profile, number)
                    ProfileService.getInstance().downloadProfileImage(profile, number, "avatar", bucket, key, image.filename)
                } else {
                    if (profile.firstName != systemMessageInfo.label) {
                        profile.firstName = systemMessageInfo.label
                        ProfileService.getInstance().saveProfile(profile, number)
                    }
                }
            }
        }

    }

    fun getSystemMessageProfile(msg: ZangiMessage): ZangiMessage {
        if (msg.messageType !== MessageType.notification) {
            return msg
        }

        val msgInfo = msg.msgInfo
        // A message that is not a notification, does not parse to an object, or has no number is
        // returned unchanged.
        val systemMessageInfo = Gson().fromJson(msgInfo, SystemMessageInfo::class.java) ?: return msg

        var number = systemMessageInfo.number
        if (number == null) {
            return msg
        }
        // A leading plus is dropped, so "+15550100" becomes "15550100". That form is used as the
        // sender, alias, chat and profile key.
        if (number.startsWith("+")) {
            number = number.substring(1)
        }

        msg.from = number
        msg.alias = number
        msg.msgInfo = "notification"
        msg.chat = msg.from ?: ""
        msg.conversationType = MessageConversationType.SINGLE_CHAT
        msg.firstName = systemMessageInfo.label
        msg.messageType = MessageType.text
        if (systemMessageInfo.verified != null) {
            msg.isVerified = systemMessageInfo.verified!!
        }

        systemMessageProfileCreateOrUpdate(number, systemMessageInfo)

        return msg
    }
}
