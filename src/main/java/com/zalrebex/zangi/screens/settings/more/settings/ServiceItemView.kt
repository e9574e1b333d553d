/*
 * Custom FrameLayout row that stacks, top to bottom, a description text, a thin divider, the
 * tappable leaveService label, a second thin line and a smaller explanatory text, inset by
 * PADDING. The children are created once in init. onMeasure sizes them from StaticLayouts built
 * into the shared descriptionLayout field, and onLayout then places them by hand from their
 * measured heights. Text sizes scale with the stored FONT_SCALE_SIZE value. Layout direction
 * changes only the children's gravity, not where they sit.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.annotation.SuppressLint
import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.pxToDp

@SuppressLint("ViewConstructor")
class ServiceItemView(context: Context) : FrameLayout(context) {

    /**
     * Scratch layout overwritten by every createLayout call; onMeasure reads its height right
     * after each call, so the order of calls there matters.
     */
    private var descriptionLayout: StaticLayout? = null
    val PADDING = 16.dpToPx()
    val LINE_HEIGHT: Int = 1.pxToDp()

    var serviceDesctiption: TextView? = null
    var subDescription: TextView? = null
    var divider: View? = null
    var leaveService: TextView? = null
    var underLine: View? = null

    /**
     * Children are added in this order, which is also their drawing order; their positions come
     * only from onLayout, not from this order.
     */
    init {
        createServiceDescription()
        createdivider()
        createleaveService()
        createUnderLine()
        createsubDescription()
    }

    /**
     * Wraps the item's text at maxWidth into descriptionLayout and always returns true. The item
     * and its text must be non-null, since the !! throws otherwise, and maxWidth must not be
     * negative for StaticLayout.
     */
    private fun createLayout(maxWidth: Int, item: TextView?): Boolean {
        val charSequence = item?.text
        descriptionLayout = StaticLayout(charSequence, 0, item?.text!!.length, item.paint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true;
    }

    private fun createServiceDescription() {
        serviceDesctiption = TextView(context)
        // The stored scale multiplies a 16 sp base: with no stored value the text is 16 sp, and a
        // scale of 1.25 gives 20 sp.
        serviceDesctiption?.textSize = 16 * ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)
        serviceDesctiption?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(serviceDesctiption)
    }

    private fun createUnderLine() {
        underLine = View(context)
        underLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(underLine)
    }

    private fun createdivider() {
        divider = View(context)
        divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(divider)
    }

    private fun createleaveService() {
        leaveService = TextView(context)
        leaveService?.textSize = 16 * ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)
        leaveService?.text = context.resources.getString(R.string.diconnect_services)
        leaveService?.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        leaveService?.background = ContextCompat.getDrawable(context,R.drawable.list_item_or_button_click_riple_hover)
        addView(leaveService)
    }

    private fun createsubDescription() {
        subDescription = TextView(context)
        // Same scaling as the other texts, but from a 14 sp base.
        subDescription?.textSize = 14 * ZangiEngine.getInstance().profileService.getFloat("FONT_SCALE_SIZE", 1f)
        subDescription?.text = context.resources.getString(R.string.diconnect_services_text)
        addView(subDescription)
    }

    /**
     * Gravities are reapplied on every layout pass, so a direction change shows at the next
     * layout; the child rectangles are the same in both branches.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (LayoutDirectionManager.isRtl()) {
            serviceDesctiption?.gravity = Gravity.END
            subDescription?.gravity = Gravity.END
            leaveService?.gravity = Gravity.CENTER or Gravity.RELATIVE_LAYOUT_DIRECTION
            isLeft(changed, left, top, right, bottom)
        } else {
            serviceDesctiption?.gravity = Gravity.START
            subDescription?.gravity = Gravity.START
            leaveService?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            isRight(changed, left, top, right, bottom)
        }
    }

    /**
     * Places all five children in one column spanning padding to width minus padding; only right
     * minus left is used from the bounds. For example, take padding 48, description height 60, 2
     * dp as 6 px, LINE_HEIGHT plus 2.pxToDp() as 4 and leaveService height 120. The tops are then
     * 48, 162, 166, 286 and 338.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val padding = PADDING
        serviceDesctiption?.layout(padding, padding, width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx())
        divider?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding, width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()))
        leaveService?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()), width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1))
        underLine?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1), width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1) + (LINE_HEIGHT + 2.pxToDp()))
        // subDescription's bottom adds one more PADDING after its measured height, so its box is
        // PADDING taller than measured.
        subDescription?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1) + (LINE_HEIGHT + 2.pxToDp()) + padding, width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1) + (LINE_HEIGHT + 2.pxToDp()) + padding + (subDescription?.measuredHeight ?: padding + 1) + PADDING)
    }

    /**
     * Computes exactly the same rectangles as isLeft; onLayout calls it for left-to-right layouts.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val padding = PADDING
        serviceDesctiption?.layout(padding, padding, width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx())
        divider?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding, width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()))
        leaveService?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()), width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1))
        underLine?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1), width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1) + (LINE_HEIGHT + 2.pxToDp()))
        subDescription?.layout(padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1) + (LINE_HEIGHT + 2.pxToDp()) + padding, width - padding, padding + (serviceDesctiption?.measuredHeight ?: 1) + 2.dpToPx() + padding + (LINE_HEIGHT + 2.pxToDp()) + (leaveService?.measuredHeight ?: 1) + (LINE_HEIGHT + 2.pxToDp()) + padding + (subDescription?.measuredHeight ?: padding + 1) + PADDING)
    }

    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = MeasureSpec.getSize(widthMeasureSpec)
        val height: Int = MeasureSpec.getSize(heightMeasureSpec)
        // The layout width is the padded width, so the computed height matches what the text
        // needs inside the inset.
        createLayout(width - PADDING * 2, serviceDesctiption)
        serviceDesctiption?.measure(
            MeasureSpec.makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, MeasureSpec.AT_MOST)
        )
        // Rebuilds the description at the full width, not the padded one. leaveService's exact
        // height below is that text height plus PADDING, independent of its own text.
        createLayout(width, serviceDesctiption)
        leaveService?.measure(
            MeasureSpec.makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec((descriptionLayout?.height ?: 0) + PADDING, MeasureSpec.EXACTLY)
        )
        // subDescription is bounded by its own wrapped text height at the padded width; for
        // example, a width of 1080 with PADDING 48 wraps at 984.
        createLayout(width - PADDING * 2, subDescription)
        subDescription?.measure(
            MeasureSpec.makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, MeasureSpec.AT_MOST)
        )
        // The divider is measured exactly at full width and LINE_HEIGHT; its final box comes from
        // onLayout.
        divider?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY)
        )
        // The view reports the parent's spec sizes whatever their mode, so its own height does not
        // follow the stacked children.
        setMeasuredDimension(width, height)
    }
}
