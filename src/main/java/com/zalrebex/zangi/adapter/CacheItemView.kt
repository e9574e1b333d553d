/*
 * Builds one row of a cache list as a FrameLayout whose children (avatar, optional group icon,
 * name, cache-size label, progress spinner and bottom divider) are created once in init and then
 * sized and placed by hand. onMeasure gives every child a fixed or capped size and fixes the row
 * height at VIEW_HEIGHT. onLayout then picks one of two mirror-image placements from isRTL. The
 * name takes the width left between the avatar side and the cache-size side, and shrinks further
 * when the group icon is visible.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.utils.SimpleTextView

/**
 * isRTL must be non-null, since createUserNameText and onLayout both dereference it with !!, so a
 * null here throws during construction.
 */
class CacheItemView(_context: Context, isRTL: Boolean?) : FrameLayout(_context) {
    var _context: Context = _context
    /**
     * Starts false but is replaced by the constructor argument in init before any create method
     * reads it.
     */
    var isRTL: Boolean? = false
    val IMAGE_SIZE = dpToPx(40)
    val ICON_SIZE = dpToPx(15)
    val MARGIN = dpToPx(16)
    val VIEW_HEIGHT = dpToPx(50)
    val LINE_HEIGHT = pxToDp(1)

    /**
     * Each child reference is filled by its create method in init, and the measure and layout code
     * reach the children through these fields rather than by id.
     */
    var avatar: AvatarImageView? = null
        set
    var userName: TextView? = null
        set
    var groupIcon: AvatarImageView? = null
        set
    var cacheSize: SimpleTextView? = null
        set
    var progress: ProgressBar? = null
        set
    var line: View? = null
        set

    init {
        // Must run before createUserNameText, which reads isRTL to choose the name's horizontal
        // gravity.
        this.isRTL = isRTL
        background = ContextCompat.getDrawable(_context, R.drawable.list_item_or_button_click_riple_hover)
        // Children are added in this order, so where bounds overlap, later ones (the spinner, then
        // the divider) draw above earlier ones.
        createAvater()
        createGroupIcon()
        createUserNameText()
        createCacheSize()
        createProgressBar()
        createLine()
    }

    fun createAvater() {
        avatar = AvatarImageView(_context)
        avatar?.id = R.id.cache_avatar
        addView(avatar!!)
    }

    fun createCacheSize() {
        cacheSize = SimpleTextView(_context)
        cacheSize?.id = R.id.cache_size
        cacheSize?.text = _context.resources.getString(R.string.clear_cache)
        cacheSize?.textColor = ContextCompat.getColor(_context, R.color.app_main_color)
        // Starts hidden, yet measure and layout always use its textWidthPaint, so the name's slot
        // is the same whether or not the label is visible.
        cacheSize?.visibility = View.GONE
        cacheSize?.isElipSizeEnd = false
        // The profile's font scale multiplies the base size of 16 and is truncated to Int here.
        // For example, a scale of 1.15 gives 18.4, stored as 18, while userName keeps 18.4.
        cacheSize?.textSize = (16 * NotificationHelper.getInstance().getProfileService().getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        cacheSize?.typeface = Typeface.SANS_SERIF
        (cacheSize?.let { addView(it) })
    }

    fun createGroupIcon() {
        groupIcon = AvatarImageView(_context)
        groupIcon?.id = R.id.cache_group_icon
        // Hidden by default, and its visibility is what onMeasure and onLayout test to decide
        // whether the name must also leave room for the icon.
        groupIcon?.visibility = View.GONE
        groupIcon?.imageResource = R.drawable.group_icon
        addView(groupIcon!!)
    }

    fun createLine() {
        line = View(_context)
        line?.setBackgroundColor(ContextCompat.getColor(_context, R.color.divider_color))
        addView(line!!)
    }

    fun createProgressBar() {
        progress = ProgressBar(_context)
        progress?.id = R.id.cache_progress_adapter
        addView(progress!!)
    }

    fun createUserNameText() {
        userName = TextView(_context)
        userName?.id = R.id.cache_name
        userName?.gravity = Gravity.CENTER_VERTICAL
        userName?.setTextColor(ContextCompat.getColor(_context, R.color.primary_text_color_in_settings_page))
        userName?.textSize = 16 * NotificationHelper.getInstance().getProfileService().getFloat("FONT_SCALE_SIZE", 1f)
        userName?.typeface = Typeface.SANS_SERIF
        userName?.isSingleLine = true
        userName?.includeFontPadding = false
        userName?.ellipsize = TextUtils.TruncateAt.END
        userName?.maxWidth = dpToPx(400)

        // Each gravity assignment replaces the previous one, so the final value is RIGHT for RTL
        // or LEFT otherwise, without the CENTER_VERTICAL set above.
        if (isRTL!!) {
            userName?.gravity = Gravity.END
            userName?.gravity = Gravity.RIGHT
        } else {
            userName?.gravity = Gravity.START
            userName?.gravity = Gravity.LEFT
        }

        (userName?.let { addView(it) })
    }

    /**
     * RTL placement puts the avatar against the right margin and the group icon one margin to its
     * left. The name ends before them and starts after the cache-size width. Vertical offsets are
     * (VIEW_HEIGHT - child height) / 2, so with sizes of 50 and 40 passed to dpToPx, the avatar
     * sits about 5 dp from top and bottom.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left

        val vHeight = (VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatar?.layout(w - MARGIN - IMAGE_SIZE, vHeight, w - MARGIN, vHeight + IMAGE_SIZE)

        val iHeight = (VIEW_HEIGHT - ICON_SIZE) / 2
        groupIcon?.layout(w - MARGIN * 2 - IMAGE_SIZE - ICON_SIZE, iHeight, w - MARGIN * 2 - IMAGE_SIZE, iHeight + ICON_SIZE)

        // This offset centres the cache-size text vertically. The name reuses it, widened 2 dp up
        // and 6 dp down, so its box is taller than the label.
        val chH = (VIEW_HEIGHT - (cacheSize?.textHeightPaint ?: 0)) / 2
        if (groupIcon?.visibility == View.GONE) {
            userName?.layout(MARGIN * 2 + cacheSize!!.textWidthPaint, chH - dpToPx(2), w - (MARGIN * 2 + IMAGE_SIZE), chH + cacheSize!!.textHeightPaint + dpToPx(6))
        } else {
            userName?.layout(MARGIN * 2 + cacheSize!!.textWidthPaint, chH - dpToPx(2), w - (MARGIN * 2 + IMAGE_SIZE) - ICON_SIZE, chH + cacheSize!!.textHeightPaint + dpToPx(6))
        }
        cacheSize?.layout(MARGIN, chH, MARGIN + cacheSize!!.textWidthPaint, chH + cacheSize!!.textHeightPaint + dpToPx(2))
        // The spinner is a VIEW_HEIGHT square on the same side as the cache-size label, so the two
        // share that end of the row.
        progress?.layout(MARGIN, 0, MARGIN + VIEW_HEIGHT, VIEW_HEIGHT)
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), w, VIEW_HEIGHT + LINE_HEIGHT)
    }

    /**
     * Left-to-right placement puts the avatar at the left margin and the group icon one margin
     * after it. The name begins after the avatar, or after the icon plus 5 dp when the icon is
     * visible. Cache size and spinner are pinned to the right margin.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left

        val vHeight = (VIEW_HEIGHT - IMAGE_SIZE) / 2
        avatar?.layout(MARGIN, vHeight, MARGIN + IMAGE_SIZE, vHeight + IMAGE_SIZE)

        val iHeight = (VIEW_HEIGHT - ICON_SIZE) / 2
        groupIcon?.layout(MARGIN * 2 + IMAGE_SIZE, iHeight, MARGIN * 2 + IMAGE_SIZE + ICON_SIZE, iHeight + ICON_SIZE)

        val chH = (VIEW_HEIGHT - cacheSize!!.textHeightPaint) / 2
        if (groupIcon?.visibility == View.GONE) {
            userName?.layout(MARGIN * 2 + IMAGE_SIZE, chH - dpToPx(2), w - MARGIN * 2 + IMAGE_SIZE - cacheSize!!.textWidthPaint - dpToPx(30), chH + cacheSize!!.textHeightPaint + dpToPx(6))
        } else {
            userName?.layout(MARGIN * 2 + IMAGE_SIZE + ICON_SIZE + dpToPx(5), chH - dpToPx(2), w - MARGIN * 2 + IMAGE_SIZE - ICON_SIZE - dpToPx(10) - cacheSize!!.textWidthPaint, chH + cacheSize!!.textHeightPaint + dpToPx(6))
        }

         // Right-aligned: the left edge is the right margin minus the measured text width.
         cacheSize?.layout(w - dpToPx(16) - cacheSize!!.textWidthPaint, chH, w - MARGIN, chH + cacheSize!!.textHeightPaint + dpToPx(2))
        progress?.layout(w - MARGIN - VIEW_HEIGHT, 0, w - MARGIN, VIEW_HEIGHT)
        line?.layout(0, VIEW_HEIGHT - pxToDp(2), w, VIEW_HEIGHT + LINE_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // RTL places the avatar on the right and the cache size on the left
        if (isRTL!!) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    /**
     * Height ignores heightMeasureSpec and is always VIEW_HEIGHT, while width is taken as given.
     * The name's width cap is the row width minus four margins, the avatar and the cache-size
     * text, and minus the icon too when it is shown. For example, a 1000 px row with 16 px
     * margins, a 40 px avatar and a 100 px label leaves 1000 - 64 - 40 - 100 = 796 px.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        avatar?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))
        groupIcon?.measure(MeasureSpec.makeMeasureSpec(ICON_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ICON_SIZE, MeasureSpec.EXACTLY))
        cacheSize?.measure(MeasureSpec.makeMeasureSpec(cacheSize!!.textWidthPaint, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, MeasureSpec.AT_MOST))

        if (groupIcon?.visibility == View.GONE) {
            userName?.measure(MeasureSpec.makeMeasureSpec(width - MARGIN * 4 - IMAGE_SIZE - (cacheSize?.textWidthPaint ?: 0), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, MeasureSpec.AT_MOST))
        } else {
            userName?.measure(MeasureSpec.makeMeasureSpec(width - MARGIN * 4 - IMAGE_SIZE - (cacheSize?.textWidthPaint ?: 0) - ICON_SIZE, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(cacheSize!!.textHeightPaint, MeasureSpec.AT_MOST))
        }

        progress?.measure(MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(VIEW_HEIGHT, MeasureSpec.EXACTLY))
        line?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, VIEW_HEIGHT)
    }
}
