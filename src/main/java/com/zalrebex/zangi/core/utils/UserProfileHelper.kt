/*
 * Reads the current user's names, avatar and device language from the engine's profile services
 * and stored preferences. Each method looks values up again on every call, except
 * getDeviceLanguage, which persists its first answer and returns it afterwards.
 */
package com.zalrebex.zangi.core.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.contact.Profile
import java.io.File

object UserProfileHelper {
    /**
     * Example: first "Ann" and last "Lee" give "Ann Lee"; if only one is set, that one is returned
     * alone; with no profile, or both names empty, the result is "".
     */
    fun getDisplayName(): String {
        val profile = getUserProfile() ?: return ""
        var name = ""
        val firstName = profile.getFirstName()
        if (firstName != null && firstName != "") {
            name = firstName
        }
        val lastName = profile.getLastName()
        if (lastName != null && lastName != "") {
            name = if (name != "") {
                "$name $lastName"
            } else {
                lastName
            }
        }
        return name
    }

    /**
     * The stored nickname wins and the profile's nickname is only a fallback. The result is ""
     * when both are empty or no profile exists.
     */
    fun getNickName(): String {
        var name = ZangiEngine.getInstance().profileService.getString("USER_NICK_NAME.com.beint.zangi.core.c.b", "")
        if (!TextUtils.isEmpty(name)) {
            return name
        }
        val profile = getUserProfile() ?: return name
        val lastName = profile.getNickName()
        if (lastName != null && lastName != "") {
            name = lastName
        }
        return name
    }

    fun getAvatarBitmap(): Bitmap? {
        val path = ZangiEngine.getInstance().zangiProfileService.getValue(getUsername() )
        val f = File(path)
        // Because of short-circuiting, setFlag(username, true) is called only when the file
        // exists, and a false result from it also yields null.
        if (!f.exists() || !ZangiEngine.getInstance().zangiProfileService.setFlag(getUsername(), true)) {
            return null
        }
        val bmOptions = BitmapFactory.Options()
        bmOptions.inTargetDensity = 160
        bmOptions.outHeight = PhoneUtils.dpToPx(85)
        bmOptions.outWidth = PhoneUtils.dpToPx(85)
        return BitmapFactory.decodeFile(path, bmOptions)
    }


    fun getDeviceLanguage(): String {
        var name = ZangiEngine.getInstance().profileService.getString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b", "")
        // Only the first call reads the system locale. That value is persisted and returned from
        // then on, even if the device language later changes.
        if (TextUtils.isEmpty(name)){
            name = Resources.getSystem().configuration.locale.language
            ZangiEngine.getInstance().profileService.setString("FIRST_DIVICE_LANGUAHE.com.beint.zangi.core.c.b",name, true)
        }
        return name
    }

    fun getDisplayNickName(): String {
        return getNickName()
    }

    fun hasFullName(): Boolean {
        val profile = getUserProfile()
        // Both names must be non-empty; one name alone does not count as a full name.
        return profile != null && !TextUtils.isEmpty(profile.getFirstName()) && !TextUtils.isEmpty(profile.getLastName())
    }

    fun hasDisplayName(): Boolean {
        // This checks the nickname, not the first and last name from getDisplayName.
        return getDisplayNickName().isNotEmpty()
    }

    fun getUserProfile(): Profile? {
        return ZangiEngine.getInstance().zangiProfileService.myProfile
    }

    fun getUsername(): String {
        return ZangiEngine.getInstance().profileService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
    }
}
