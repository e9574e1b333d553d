/*
 * Draws one row of a contact suggestion list, with a wrapping text label on one side and a Switch
 * on the other, both centred vertically. The sides swap when LayoutDirectionManager reports
 * right-to-left. configure copies a ContactSuggestion into the two views and requests a new
 * layout. onMeasure then sizes both children at fixed widths, and onLayout places them using
 * rectangles computed from the row's current size and the label's line count.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager

class ZContactSuggestionViewItem : FrameLayout {

    lateinit var textView: TextView

    private fun changeSwitchColors(view: Switch) {
        // The first state matches unchecked (the negated attribute) and the second matches
        // checked; each colour array is indexed to match.
        val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
        val thumbColors = intArrayOf(ContextCompat.getColor(context, R.color.sc_light_bg_color), ContextCompat.getColor(context, R.color.app_main_color))
        val trackColors = intArrayOf(Color.DKGRAY, Color.DKGRAY)
        AppCompatCheckBox(context).supportButtonTintList = ColorStateList(states, thumbColors)
        val thumbDrawable = view.thumbDrawable
        // The thumb is tinted sc_light_bg_color when unchecked and app_main_color when checked,
        // while the track stays dark gray in both states.
        DrawableCompat.setTintList(DrawableCompat.wrap(thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(view.trackDrawable), ColorStateList(states, trackColors))
    }

    /**
     * The switch gets a fixed 70 dp box, used both to measure it and to centre it.
     */
    private var switcherViewWidth = dpToPx(70)
    private var switcherViewHeight = dpToPx(70)

    lateinit var switcherView: Switch
    /**
     * The label is measured at a fixed 300 dp width; its height starts at 75 dp and is replaced at
     * layout.
     */
    private var textViewWidth = dpToPx(300)
    private var textViewHeight = dpToPx(75)


    constructor(context: Context) : super(context) {
        this.createTextView()
        this.createSwitcherView()
    }

    private fun createTextView() {
        this.textView = TextView(this.context)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        textView.setTextColor(ContextCompat.getColor(this.context, R.color.sc_text_black_color))
        textView.isSingleLine = false
        this.addView(textView)
    }


    private fun createSwitcherView() {
        this.switcherView = Switch(this.context)
        changeSwitchColors(switcherView)
        this.addView(switcherView)
    }

    private fun getTextViewRect(): Rect {
        val rect = Rect()
        // the text height follows the number of laid out lines
        textViewHeight = textView.lineCount * textView.lineHeight
        if (LayoutDirectionManager.isRtl()) {
            val viewWidth = width
            val textWidth = textViewWidth
            val margin = dpToPx(16)
            // In right-to-left mode the label sits 16 dp from the right edge. With width 1080 px
            // and 3 px per dp, left = 1080 - 900 - 48 + 210 = 342 and right = 1032.
            val left = +viewWidth - textWidth - margin + switcherViewWidth
            rect.left = left
            val freeHeight = getHeight() - textViewHeight
            // The label is centred with integer division, and 1 dp is added below. For example,
            // height 225 px and two 60 px lines give top 52 and bottom 52 + 120 + 3 = 175.
            rect.top = (freeHeight / 2)
            rect.right = width - dpToPx(16)
            rect.bottom = rect.top + textViewHeight + dpToPx(1)
        } else {
            rect.left = 0
            val freeHeight = getHeight() - textViewHeight
            rect.top = (freeHeight / 2)
            val top = rect.top
            rect.right = textViewWidth
            rect.bottom = top + textViewHeight + dpToPx(1)
        }

        return rect
    }

    private fun getSwitcherViewRect(): Rect {
        val rect = Rect()
        val offset: Int
        if (LayoutDirectionManager.isRtl()) {
            // In right-to-left mode the switch sits 16 dp from the left edge; otherwise it is
            // flush with the right edge, e.g. left 1080 - 210 = 870.
            offset = dpToPx(16)
            rect.left = offset
            val freeHeight = getHeight() - switcherViewHeight
            rect.top = (freeHeight / 2)
            val top = rect.top
            rect.right = rect.left + switcherViewWidth
            rect.bottom = top + switcherViewHeight
        } else {
            val left = this.width - switcherViewWidth
            rect.left = left
            val freeHeight = getHeight() - switcherViewHeight
            rect.top = (freeHeight / 2)
            offset = rect.top
            rect.right = rect.left + switcherViewWidth
            rect.bottom = offset + switcherViewHeight
        }

        return rect
    }

    fun configure(model: ContactSuggestion) {
        this.switcherView.isChecked = model.selected
        this.textView.text = model.label
        this.switcherView.isEnabled = model.enabled
        // A new label can change the line count, so the row is measured and laid out again to
        // re-centre the label.
        this.requestLayout()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The row takes the size given in each spec, whatever its mode.
        val measuredWidthSize = this.resolveDefaultSize(widthMeasureSpec)
        val measuredHeightSize = this.resolveDefaultSize(heightMeasureSpec)
        // The text width is passed as an EXACTLY spec so the label wraps; the height stays
        // UNSPECIFIED with that size.
        this.textView.measure(
            View.MeasureSpec.makeMeasureSpec(textViewWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(textViewHeight, View.MeasureSpec.UNSPECIFIED)
        )
        // Raw pixel counts carry zero mode bits, so the switch reads them as UNSPECIFIED specs of
        // 210 px each at 3 px per dp.
        this.switcherView.measure(switcherViewWidth, switcherViewHeight)
        this.setMeasuredDimension(measuredWidthSize, measuredHeightSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // FrameLayout places the children first, and the explicit layout calls that follow replace
        // those positions.
        super.onLayout(changed, l, t, r, b)
        var rect = this.getTextViewRect()
        this.textView.layout(rect.left, rect.top, rect.right, rect.bottom)
        rect = this.getSwitcherViewRect()
        this.switcherView.layout(rect.left, rect.top, rect.right, rect.bottom)
    }

    /**
     * Returns the spec's size for all three modes, so an UNSPECIFIED spec of 0 gives a 0 px row.
     */
    private fun resolveDefaultSize(spec: Int): Int {
        when (View.MeasureSpec.getMode(spec)) {
            View.MeasureSpec.UNSPECIFIED -> return View.MeasureSpec.getSize(spec)
            View.MeasureSpec.AT_MOST -> return View.MeasureSpec.getSize(spec)
            View.MeasureSpec.EXACTLY -> return View.MeasureSpec.getSize(spec)
            else -> return View.MeasureSpec.getSize(spec)
        }
    }
}
