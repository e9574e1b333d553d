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

/**
 *  This class is custom layout for Privacy and Secure view item
 *
 *  Has 3 components:
 *  1. Title text view at the top left of the item view (vertically centered when there is no info text)
 *  2. Info text view below the title text view
 *  3. Switcher view at the right side of the item, vertically centered. Optional view.
 */
class ZPrivacyAndSecureViewItem(context: Context) : FrameLayout(context) {

    lateinit var switcherView: Switch
    lateinit var titleTextView: TextView
    lateinit var infoTextView: TextView

    private var switcherViewWidth: Int = dpToPx(60)
    private var switcherViewHeight: Int = dpToPx(70)

    private var titleTextViewWidth: Int = dpToPx(300)
    private var titleTextViewHeight: Int = dpToPx(75)

    private var infoTextViewWidth: Int = dpToPx(300)
    private var infoTextViewHeight: Int = dpToPx(100)

    /**
     * Children are created in this order and added with addView, so the switcher is drawn last and
     * sits above the two text views where they overlap.
     */
    init {
        createTitleTextView()
        createInfoTextView()
        createSwitcherView()
    }

    /**
     * Tints the switch thumb and track with one state list each: the first entry matches unchecked
     * and the second matches checked.
     */
    private fun changeSwitchColors(switch: Switch) {
        val accentColor = ContextCompat.getColor(context, R.color.app_main_color)
        val normalColor = ContextCompat.getColor(context, R.color.sc_light_bg_color)
        val defaultColor = Color.DKGRAY

        // A negative attribute id matches when that state is absent, so the first row applies to
        // unchecked.
        val states = arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked))

        val thumbColors = intArrayOf(normalColor, accentColor)

        // The track gets the same dark gray in both states; only the thumb shows the checked
        // state.
        val trackColors = intArrayOf(defaultColor, defaultColor)
        // The tint set on this check box does not reach the switch, since the box is never added
        // or returned.
        val checkBox = AppCompatCheckBox(context)
        checkBox.supportButtonTintList = ColorStateList(states, thumbColors)

        // The tints are applied to wrapped copies of the drawables, and those copies are not set
        // back on the switch.
        DrawableCompat.setTintList(DrawableCompat.wrap(switch.thumbDrawable), ColorStateList(states, thumbColors))
        DrawableCompat.setTintList(DrawableCompat.wrap(switch.trackDrawable), ColorStateList(states, trackColors))
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context)

        infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        infoTextView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        infoTextView.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))

        // Multi-line text is allowed, so the line count used in layout can be greater than one.
        infoTextView.isSingleLine = false

        addView(infoTextView)
    }

    private fun createSwitcherView() {
        switcherView = Switch(context)

        // Start default switch state - on(enabled)
        switcherView.isChecked = true

        changeSwitchColors(switcherView)

        addView(switcherView)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)

        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        titleTextView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))

        titleTextView.isSingleLine = false

        addView(titleTextView)
    }

    private fun getInfoTextViewRect(): Rect {
        val infoTextViewRect = Rect()

        // Height is recomputed from the current text on every layout. For example, 3 lines of 20
        // px give 60 px. The line count is 0 before the first text layout.
        infoTextViewHeight = infoTextView.lineCount * infoTextView.lineHeight

        // Left coordinate of info text view, it starts from 'start of the element'
        infoTextViewRect.left = 0

        // Top coordinate of info text view, it starts with bottom coordinate of TitleTextView
        infoTextViewRect.top = titleTextView.bottom + dpToPx(4)

        // Right coordinate
        if (switcherView.visibility == VISIBLE) {
            // When the switcher is visible, the width of the switcher column plus a 2 dp gap is
            // held free on the right. A gone or invisible switcher gives that width back.
            infoTextViewRect.right = width - switcherViewWidth - dpToPx(2)
        } else {
            infoTextViewRect.right = width - dpToPx(2)
        }

        // Bottom coordinate
        infoTextViewRect.bottom = infoTextViewRect.top + infoTextViewHeight + dpToPx(1)

        return infoTextViewRect
    }

    private fun getSwitcherViewRect(): Rect {
        val switcherViewRect = Rect()

        // Left coordinate of switcher button, it starts from 'end part of the element' with given width
        switcherViewRect.left = width - switcherViewWidth

        // Top coordinate of switcher button, centered vertically
        switcherViewRect.top = (height - switcherViewHeight) / 2

        // Right coordinate
        switcherViewRect.right = switcherViewRect.left + switcherViewWidth

        // Bottom coordinate
        switcherViewRect.bottom = switcherViewRect.top + switcherViewHeight

        return switcherViewRect
    }

    private fun getTitleTextViewRect(): Rect {
        val titleTextViewRect = Rect()

        // The title height depends on its own line count from the previous measure, not on the
        // space that is available.
        titleTextViewHeight = titleTextView.lineCount * titleTextView.lineHeight

        // Left coordinate of title text view, it starts from 'start of the element'
        titleTextViewRect.left = 0

        // Top coordinate
        // (Without info text) aligns to center of the height
        // (With info text) aligns to top
        if (infoTextView.text.isNullOrEmpty()) {
            // With no info text, the title is centered vertically in the item, and it may have a
            // negative top if it is taller than the item.
            titleTextViewRect.top = (height - titleTextViewHeight) / 2
        } else {
            titleTextViewRect.top = 0
        }

        // Right coordinate
        titleTextViewRect.right = titleTextViewWidth

        // Bottom coordinate
        titleTextViewRect.bottom = titleTextViewRect.top + titleTextViewHeight + dpToPx(1)

        return titleTextViewRect
    }

    /**
     * Every mode returns the spec size unchanged, so UNSPECIFIED can give 0.
     */
    private fun resolveDefaultSize(measureSpec: Int): Int {
        return when (View.MeasureSpec.getMode(measureSpec)) {
            View.MeasureSpec.AT_MOST -> {
                View.MeasureSpec.getSize(measureSpec)
            }
            View.MeasureSpec.UNSPECIFIED -> {
                View.MeasureSpec.getSize(measureSpec)
            }
            View.MeasureSpec.EXACTLY -> {
                View.MeasureSpec.getSize(measureSpec)
            }
            else -> {
                View.MeasureSpec.getSize(measureSpec)
            }
        }
    }

    /*
     * Public
     */

    // Public method to configure components - changes texts on components
    // and switcher-view state and visibility
    fun configure(switcherState: Boolean, titleText: String, infoText: String, switcherVisibility: Int) {
        // Set switcher checked state
        switcherView.isChecked = switcherState
        // Set titles for title and info text views
        titleTextView.text = titleText
        // The info text decides the title's vertical alignment in the next layout pass.
        infoTextView.text = infoText
        // Set visibility status for switcher
        switcherView.visibility = switcherVisibility
        // A new layout pass is requested so that heights and alignment are recomputed from the new
        // texts and visibility.
        requestLayout()
    }

    /*
     * Overridden
     */

    // Overridden method, layout it's lifecycle's part.
    // This one is used for components custom positions.
    // All layout logic is here.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The FrameLayout positions are computed first and then replaced by the custom rectangles
        // below.
        super.onLayout(changed, left, top, right, bottom)

        // Get titleTextView rect with all coordinates
        val titleTextViewRect = getTitleTextViewRect()
        // Set layout for titleTextView
        titleTextView.layout(
            titleTextViewRect.left,
            titleTextViewRect.top,
            titleTextViewRect.right,
            titleTextViewRect.bottom
        )

        // Get infoTextView rect with all coordinates
        val infoTextViewRect = getInfoTextViewRect()
        // Set layout for infoTextView
        infoTextView.layout(
            infoTextViewRect.left,
            infoTextViewRect.top,
            infoTextViewRect.right,
            infoTextViewRect.bottom
        )

        // Get switcherView rect with all coordinates
        val switcherViewRect = getSwitcherViewRect()
        // Set layout for switcherView
        switcherView.layout(
            switcherViewRect.left,
            switcherViewRect.top,
            switcherViewRect.right,
            switcherViewRect.bottom
        )
    }

    // Overridden method, measure it's lifecycle's part.
    // This one is used for components custom sizes
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Child measure calls below pass measure specs built with MeasureSpec.makeMeasureSpec.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // These locals shadow the view's width and height properties.
        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        // Info text is measured in the same width it is laid out in
        infoTextViewWidth = (if (switcherView.visibility == VISIBLE) width - switcherViewWidth - dpToPx(2) else width - dpToPx(2)).coerceAtLeast(0)

        // Set measures for titleTextView
        titleTextView.measure(
            View.MeasureSpec.makeMeasureSpec(titleTextViewWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(titleTextViewHeight, View.MeasureSpec.UNSPECIFIED))
        // Set measures for infoTextView
        infoTextView.measure(
            View.MeasureSpec.makeMeasureSpec(infoTextViewWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(infoTextViewHeight, View.MeasureSpec.UNSPECIFIED))
        // Set measures for switcherView
        switcherView.measure(
            View.MeasureSpec.makeMeasureSpec(switcherViewWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(switcherViewHeight, View.MeasureSpec.EXACTLY))

        // The item always takes the size from the parent specs, whatever its content needs.
        setMeasuredDimension(width, height)
    }
}
