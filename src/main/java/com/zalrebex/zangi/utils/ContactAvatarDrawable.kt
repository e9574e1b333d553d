package com.zalrebex.zangi.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.managers.AvatarSizeType
import com.zalrebex.zangi.core.managers.AvatarManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.screens.utils.LetterTileProvider

/**
 * The small round avatar of a group message's sender, drawn by the message row itself: the
 * contact's stored avatar, else a tile with the initials of the name the contact is saved under.
 */
class ContactAvatarDrawable : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var bitmap: Bitmap? = null

    var size: Int = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        private set

    /**
     * Call after the avatar size changes; the shown bitmap keeps its old size until the next
     * setContact.
     */
    fun updateSize() {
        size = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
    }

    fun setContact(number: String, email: String) {
        // The number is the key when there is one, else the email; with neither there is nothing
        // to show.
        val key = number.ifEmpty { email }
        if (key.isEmpty()) {
            clear()
            return
        }
        // The size is part of the cache key, so a bitmap made before updateSize isn't reused at
        // the new size.
        val cacheKey = key + size
        // A failed load isn't cached and leaves bitmap null, so nothing is drawn and touches don't
        // count.
        bitmap = BitmapCache.getBitmap(cacheKey) ?: load(key, number, email)?.also { BitmapCache.putBitmap(cacheKey, it) }
        invalidateSelf()
    }

    private fun load(key: String, number: String, email: String): Bitmap? {
        val stored = BitmapFactory.decodeFile(AvatarManager.getContactsAvatarDir(key, AvatarSizeType.SMALL))
        val source = stored ?: run {
            val name = ContactNumber.getNumberName(number, email.ifEmpty { null }) ?: key
            // Example: "Anna Maria Lee" gives the words Anna and Maria; a one-word name gets an
            // empty second word, and an empty name a blank first one.
            val words = name.trim().split(" ").filter { it.isNotEmpty() }
            LetterTileProvider(MainApplication.getContext(), false)
                .createInitialsTile(words.getOrElse(0) { " " }, words.getOrElse(1) { "" }, key.hashCode().toLong())
        } ?: return null
        return AppUtils.toCircleBitmap(Bitmap.createScaledBitmap(source, size, size, true))
    }

    fun clear() {
        bitmap = null
        invalidateSelf()
    }

    /** Whether the touch falls on the avatar shown. */
    fun isTouchOnAvatar(event: MotionEvent): Boolean =
        bitmap != null && bounds.contains(event.x.toInt(), event.y.toInt())

    override fun draw(canvas: Canvas) {
        val b = bitmap ?: return
        // Scaled into the bounds the row sets; with empty bounds nothing shows.
        canvas.drawBitmap(b, null, bounds, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = size

    override fun getIntrinsicHeight(): Int = size
}
