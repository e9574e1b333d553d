/*
 * Works out avatar sizes, file paths and cache keys for contact avatars in three size classes. It
 * also deletes an avatar's stored PNGs and in-memory bitmaps together. Pixel sizes come from dp
 * values converted once, with the application context, when the object is first used. Files live
 * at <profileImageDir>Contacts/<key>/<avatar_small|avatar_middle|avatar_big>.png. Bitmap-cache
 * keys are the contact key followed by the pixel size.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.StoragePaths
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.ImageFileUtils
import java.io.File

object AvatarManager {

    /**
     * These are computed once at object initialization, so MainApplication's context must already
     * be available when AvatarManager is first touched.
     */
    val CONTACT_AVATAR_SIZE_SMALL =
        ImageFileUtils.dpToPx(40, MainApplication.getContext())
    val CONTACT_AVATAR_SIZE_MIDDLE =
        ImageFileUtils.dpToPx(50, MainApplication.getContext())
    val CONTACT_AVATAR_SIZE_BIG =
        ImageFileUtils.dpToPx(57, MainApplication.getContext())

    /**
     * SMALL and MIDDLE avatars share this letter size, and only BIG uses the larger one.
     */
    val CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE =
        ImageFileUtils.dpToPx(14, MainApplication.getContext())
    val CONTACT_LETTER_TEXT_BIG =
        ImageFileUtils.dpToPx(19, MainApplication.getContext())

    fun getAvatarExtansionName(sizeType: AvatarSizeType): String {
        when (sizeType) {
            AvatarSizeType.SMALL -> return "avatar_small"
            AvatarSizeType.MIDDLE -> return "avatar_middle"
            AvatarSizeType.BIG -> return "avatar_big"
        }
    }

    fun getAvatarSize(sizeType: AvatarSizeType): Int {
        when (sizeType) {
            AvatarSizeType.SMALL -> return CONTACT_AVATAR_SIZE_SMALL
            AvatarSizeType.MIDDLE -> return CONTACT_AVATAR_SIZE_MIDDLE
            AvatarSizeType.BIG -> return CONTACT_AVATAR_SIZE_BIG
        }
    }

    fun getContactsAvatarDir(key: String, sizeType: AvatarSizeType): String {
        return StoragePaths.profileImageDir + "Contacts/" + key + "/" + getAvatarExtansionName(
            sizeType
        ) + ".png"
    }

    fun getLetterSize(sizeType: AvatarSizeType): Int {
        when (sizeType) {
            AvatarSizeType.SMALL -> return CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            AvatarSizeType.MIDDLE -> return CONTACT_LETTER_TEXT_SMALL_AND_MIDDLE
            AvatarSizeType.BIG -> return CONTACT_LETTER_TEXT_BIG
        }
    }

    fun removeAvatarFromCachManager(key: String) {
        // The cache key is the plain string concatenation of key and pixel size. For example, key
        // "555" with a SMALL size of 120 px gives "555120".
        BitmapCache.removeBitmap(key + getAvatarSize(AvatarSizeType.SMALL))
        BitmapCache.removeBitmap(key + getAvatarSize(AvatarSizeType.BIG))
        BitmapCache.removeBitmap(key + getAvatarSize(AvatarSizeType.MIDDLE))
    }

    fun removeAvatarFromStorage(key: String) {
        // The Boolean from delete is ignored, so a missing file is not an error.
        File(getContactsAvatarDir(key, AvatarSizeType.BIG)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.MIDDLE)).delete()
        File(getContactsAvatarDir(key, AvatarSizeType.SMALL)).delete()
    }

    /**
     * A null number does nothing. Otherwise files are deleted before cached bitmaps, for this key
     * only.
     */
    fun removeContactAvatarForRecalculate(number: String?) {
        if (number == null) return
        removeAvatarFromStorage(number)
        removeAvatarFromCachManager(number)
    }

    fun removeProfileImageCache(number: String?) {
        if (number == null) return
        removeAvatarFromStorage(number)
        removeAvatarFromCachManager(number)
        // Avatars may also be stored under the contact's extId, so those are cleared too when a
        // contact matches the number.
        val jid = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(number, null)
        if (jid != null) {
            val extId = jid.extId.toString()
            removeAvatarFromStorage(extId)
            removeAvatarFromCachManager(extId)
        }
    }
}
