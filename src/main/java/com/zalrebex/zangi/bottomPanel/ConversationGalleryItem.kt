package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry
import java.lang.ref.WeakReference

/**
 * One photo or video of the chat's gallery strip: a square thumbnail, as high as the strip's
 * height, with a video mark for videos and a selection badge that shows the item's place among
 * the selected ones.
 */
class ConversationGalleryItem(context: Context, height: Int) : FrameLayout(context), GalleryThumbnailLoader.BitmapResultListener {

    var source: Typed? = null
        private set
    private val thumbnail = ImageView(context)
    private val videoMark = TextView(context)
    private val badge = TextView(context)
    private val loader = GalleryThumbnailLoader(context)
    private val density = resources.displayMetrics.density

    init {
        // Width equals height, so every thumbnail is a square as tall as the strip.
        layoutParams = RecyclerView.LayoutParams(height, height)
        setPadding((density * 2).toInt(), 0, (density * 2).toInt(), 0)
        thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        thumbnail.setBackgroundColor(Color.LTGRAY)
        addView(thumbnail, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        videoMark.text = "\u25B6"
        videoMark.setTextColor(Color.WHITE)
        videoMark.setShadowLayer(2f, 0f, 0f, Color.BLACK)
        addView(videoMark, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START).apply { setMargins((density * 6).toInt(), 0, 0, (density * 4).toInt()) })
        val badgeSize = (density * 24).toInt()
        badge.gravity = Gravity.CENTER
        badge.setTextColor(Color.WHITE)
        badge.textSize = 12f
        addView(badge, LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END).apply { setMargins(0, (density * 4).toInt(), (density * 4).toInt(), 0) })
        // A weak reference means a pending load does not keep a detached item alive.
        loader.setCallback(WeakReference(this))
    }

    /**
     * Binds an item; index is its place among the selected items, -1 when it has none.
     */
    fun configureItem(item: Typed, selected: Boolean, index: Int) {
        // The old image is cleared only when the item changes, so rebinding the same item does not
        // flash empty.
        if (source !== item) thumbnail.setImageBitmap(null)
        source = item
        videoMark.visibility = if (item is VideoEntry) VISIBLE else GONE
        // Example: index 0 shows "1", index 4 shows "5", and -1 shows no number.
        setSelectedItemsCount(if (index >= 0) (index + 1).toString() else "")
        // This must run after the count is set, because deselecting clears the badge text again.
        setSelected(selected)
        loader.loadThumbnail(item, context)
    }

    fun setSelectedItemsCount(count: String) {
        badge.text = count
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        val background = GradientDrawable()
        background.shape = GradientDrawable.OVAL
        if (selected) {
            background.setColor(Color.rgb(0x1E, 0x88, 0xE5))
        } else {
            // When unselected, the badge is a translucent dark circle with a white ring and no
            // number.
            background.setColor(0x55000000)
            background.setStroke((density * 2).toInt(), Color.WHITE)
            badge.text = ""
        }
        badge.background = background
        thumbnail.alpha = if (selected) 0.8f else 1f
    }

    override fun bitmapResult(bitmap: Bitmap?) {
        // A null result leaves the current image as it is.
        if (bitmap != null) thumbnail.setImageBitmap(bitmap)
    }
}
