/*
 * A fixed-height list row that shows one service name with a thin divider along its bottom edge.
 * The init block builds both children once. onMeasure sizes the text to its own painted width and
 * height and the divider to the full row width. onLayout then picks the right-to-left or
 * left-to-right placement from LayoutDirectionManager.isRtl, so both layout helpers rely on a
 * measure pass having run first.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.pxToDp
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.utils.SimpleTextView

class ServiceAdapterItemView(context: Context) : FrameLayout(context) {

    var serviceName: SimpleTextView? = null
    var divider: View? = null
    /**
     * Row height in pixels given to setMeasuredDimension; the height spec offered by the parent is
     * never consulted.
     */
    var PARENT_VIEW_HEIGHT = dpToPx(50)
    val LINE_HEIGHT = pxToDp(1)

    init {
        background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        createServiceName()
        createDivider()
    }

    private fun createDivider() {
        divider = View(context)
        divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        this.addView(divider)
    }

    private fun createServiceName() {
        serviceName = SimpleTextView(context)
        // A base size of 16 is scaled by the stored FONT_SCALE_SIZE preference (default 1) and
        // truncated to Int, e.g. a scale of 1.3 gives 20.8, which becomes 20.
        serviceName?.textSize = ((16) * ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1F)).toInt()
        this.addView(serviceName)
    }

    // Right-to-left layout: the name is aligned to the right edge.
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val y = bottom - top
        val x = right - left
        // The left edge is the row width minus the painted text width, so the text ends flush with
        // the row's right edge.
        val tr = x - (serviceName?.textWidthPaint ?: 1)
        // Vertical centring, e.g. a 50 px row with 20 px text gives tt = 25 - 10 = 15 and tb = 35.
        val tt = y / 2 - (serviceName?.textHeightPaint ?: 1) / 2
        val tb = tt + (serviceName?.textHeightPaint ?: 1)
        serviceName?.layout(tr, tt, x, tb)
        // The divider starts pxToDp(2) above the row's bottom and spans the full width.
        divider?.layout(0, y - pxToDp(2), x, y + LINE_HEIGHT)
    }

    // Left-to-right layout: the name is aligned to the left edge.
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val y = bottom - top
        val x = right - left

        val tt = y / 2 - (serviceName?.textHeightPaint ?: 1) / 2
        // The text is only as wide as its painted width, starting at x = 0.
        val tr = serviceName?.textWidthPaint ?: 1
        val tb = tt + (serviceName?.textHeightPaint ?: 1)
        serviceName?.layout(0, tt, tr, tb)
        divider?.layout(0, y - pxToDp(2), x, y + LINE_HEIGHT)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (LayoutDirectionManager.isRtl) {
            isLeft(changed, left, top, right, bottom)
        } else {
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val x = MeasureSpec.getSize(widthMeasureSpec)
        serviceName?.let {
            it.measure(
                        MeasureSpec.makeMeasureSpec(it.textWidthPaint, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(it.textHeightPaint, MeasureSpec.AT_MOST)
                )
        }

        // Only the divider is measured EXACTLY; the text above is capped at its own painted size,
        // so it never stretches to fill the row.
        divider?.measure(MeasureSpec.makeMeasureSpec(x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        setMeasuredDimension(x, PARENT_VIEW_HEIGHT)
    }

}
