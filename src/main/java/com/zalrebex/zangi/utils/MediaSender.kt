package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.Rect
import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.ImageFileUtils
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import java.util.Calendar
import kotlin.math.ceil

/** Helpers the media pickers, chat search and call screens share. */
object MediaSender {

    /** The width in pixels that text takes when drawn with paint (0 without a paint). */
    @JvmStatic
    fun getTextWidth(text: String?, paint: Paint?): Int {
        if (text.isNullOrEmpty() || paint == null) return 0
        // Rounded up, so a measured width of 10.2 px reserves 11 whole pixels.
        return ceil(paint.measureText(text)).toInt()
    }

    /** The height in pixels of text's glyphs drawn with paint (0 without a paint). */
    @JvmStatic
    fun getTextHeight(text: String?, paint: Paint?): Int {
        if (text.isNullOrEmpty() || paint == null) return 0
        val bounds = Rect()
        // The bounds hug the inked glyphs, not the font's line height, so "ace" measures shorter
        // than "Ag".
        paint.getTextBounds(text, 0, text.length, bounds)
        return bounds.height()
    }

    /** The first millisecond of the local day that millis falls in. */
    @JvmStatic
    fun getDayStartMillis(millis: Long): Long {
        // Uses the device's default time zone, so the day's start moves with that zone.
        val c = Calendar.getInstance()
        c.timeInMillis = millis
        // HOUR_OF_DAY, not HOUR, so an afternoon time goes back to midnight rather than noon.
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    /** The saved contact number for number (or email), else a new one built from them. */
    @JvmStatic
    fun createContactNumber(number: String?, email: String?): ContactNumber? {
        // Null only when neither a number nor an email is given.
        if (number.isNullOrEmpty() && email.isNullOrEmpty()) return null
        // A cached contact wins, so the email argument is ignored for a known number.
        if (!number.isNullOrEmpty()) ContactCache.getContactNumbersMap()[number]?.let { return it }
        val contactNumber = ContactNumber()
        contactNumber.number = number
        contactNumber.fullNumber = number
        contactNumber.email = email
        return contactNumber
    }

    /** A gallery thumbnail of a picture or video file; null when it can't be read. */
    @JvmStatic
    fun createThumbnail(filePath: String, isVideo: Boolean?): Bitmap? {
        // A null isVideo counts as a picture.
        return if (isVideo == true) {
            ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND)
        } else {
            ImageFileUtils.loadScaledBitmap(filePath, ImageFileUtils.thumbSize)
        }
    }
}
