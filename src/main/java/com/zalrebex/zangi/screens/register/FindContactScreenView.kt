/*
 * Builds a fixed, top-to-bottom screen with a toolbar, a centred image, three centred text blocks,
 * two stacked buttons, and a full-size overlay holding a spinner that starts hidden. The init
 * block creates every child once and adds it in a set order. onMeasure sizes each child and, for
 * each text, builds a StaticLayout at the available width and stores its size in that text's Rect.
 * onLayout reads those Rects, so it relies on onMeasure having run first. Taps on the buttons go
 * to the Delegate, and progressLayout is public so whoever holds the view can show it.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.UIUtils

/**
 * The only constructor takes a Delegate, so this view cannot be inflated from XML through the
 * usual two-argument constructor.
 */
@SuppressLint("ViewConstructor")
class FindContactScreenView(context: Context, val delegate: Delegate) : ViewGroup(context) {
    /**
     * Pixel sizes are converted from dp once, at construction time.
     */
    private val buttonWith = dpToPx(296)
    private val buttonHeight = dpToPx(44)
    private val imageWith = dpToPx(164)
    private val imageHeight = dpToPx(92)
    /**
     * One value serves as both the width and the height of the square spinner.
     */
    private val progressBarWithHeight = dpToPx(36)

    /**
     * These are filled by createRect during onMeasure, and onLayout reads only their width() and
     * height(); before the first measure they are empty.
     */
    private val infoTextTitleRect = Rect()
    private val infoTextRect = Rect()
    private val infoTextOtherRect = Rect()

    /**
     * When the action bar height resolves to 0, a height of 56dp is used instead.
     */
    private var toolBarHeight = if (UIUtils.getActionBarHeight(context) != 0) UIUtils.getActionBarHeight(context) else dpToPx(56)

    /**
     * This is a scratch layout that is overwritten for each text in turn, and createRect reads
     * whichever layout was built last.
     */
    private var staticLayout: StaticLayout? = null

    lateinit var toolBar: Toolbar
    lateinit var progressLayout: FrameLayout

    private lateinit var finContactsButton: TextView
    private lateinit var noThanksButton: TextView
    private lateinit var icon: ImageView
    private lateinit var infoTextTitle: TextView
    private lateinit var infoText: TextView
    private lateinit var infoTextOther: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * The order of the calls sets the child order, which is also the drawing order. Because
     * progressLayout is added last, it draws over every other child when it is visible.
     */
    init {
        createToolBar()
        createIcon()
        createInfoTextTitle()
        createInfoText()
        createInfoTextOther()
        createNoThanksButton()
        createFindContactsButton()
        createProgressLayout()
    }

    private fun createFindContactsButton() {
        finContactsButton = TextView(context)
        finContactsButton.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        finContactsButton.setBackgroundResource(R.drawable.reg_continue_btn_shape)
        finContactsButton.textSize = 16f
        finContactsButton.gravity = Gravity.CENTER
        finContactsButton.text = context?.getString(R.string.find_contacts)
        finContactsButton.setOnClickListener{ delegate.onFindContacts() }
        addView(finContactsButton)
    }

    private fun createIcon() {
        icon = ImageView(context)
        icon.setImageResource(R.drawable.ic_group)
        addView(icon)
    }

    private fun createInfoText() {
        infoText = TextView(context)
        infoText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoText.text = context.getString(R.string.find_contacts_info_text)
        infoText.textSize = 16f
        infoText.gravity = Gravity.CENTER
        addView(infoText)
    }

    private fun createInfoTextOther() {
        infoTextOther = TextView(context)
        infoTextOther.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextOther.text = context.getString(R.string.find_contacts_info_text_other)
        infoTextOther.textSize = 16f
        infoTextOther.gravity = Gravity.CENTER
        addView(infoTextOther)
    }

    private fun createInfoTextTitle() {
        infoTextTitle = TextView(context)
        infoTextTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextTitle.text = context.getString(R.string.find_contacts)
        infoTextTitle.textSize = 20f
        infoTextTitle.gravity = Gravity.CENTER
        addView(infoTextTitle)
    }

    private fun createNoThanksButton() {
        noThanksButton = TextView(context)
        noThanksButton.setTextColor(ContextCompat.getColor(context, R.color.tab_icon_active_color))
        noThanksButton.setBackgroundResource(R.drawable.email_btn_shape)
        noThanksButton.textSize = 16f
        noThanksButton.gravity = Gravity.CENTER
        noThanksButton.text = context?.getString(R.string.no_thanks)
        noThanksButton.setOnClickListener(View.OnClickListener { delegate.onNoThanks() })
        addView(noThanksButton)
    }

    /**
     * This needs progressLayout to be assigned already, otherwise the lateinit access throws;
     * createProgressLayout calls it only after creating the layout.
     */
    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        progressLayout.setBackgroundResource(R.color.recent_progress_layout_color)
        progressLayout.visibility = View.GONE
        createProgressBar()
        addView(progressLayout)
    }

    /**
     * Layout.getWidth() returns the width that was passed to createStaticLayout, so the rect
     * always spans the full given width with left at 0. The dp fallbacks apply only while
     * staticLayout is still null. For a layout 60px high, top is 60 and bottom is 120, which gives
     * height() of 60.
     */
    private fun createRect(width: Int, rect: Rect) {
        rect.left = (width - (staticLayout?.width ?: dpToPx(72))) / 2
        rect.right = rect.left + (staticLayout?.width ?: dpToPx(72))
        rect.bottom = (staticLayout?.height ?: dpToPx(24)) * 2
        rect.top = staticLayout?.height ?: dpToPx(24)
    }

    /**
     * The text is wrapped with the TextView's own paint, so the line breaks match what the view
     * will draw. If the width is negative, which happens when the view is narrower than 72dp, the
     * StaticLayout constructor throws.
     */
    private fun createStaticLayout(textView: TextView, width: Int) {
        staticLayout = StaticLayout(textView.text, 0, textView.text.length, textView.paint, width, Layout.Alignment.ALIGN_CENTER,
                1.0F, 0F, false)
    }

    private fun createToolBar() {
        toolBar = Toolbar(context)
        toolBar.id = R.id.toolbar
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar.setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.background_color))
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        addView(toolBar)
    }

    /**
     * Both buttons are always switched together.
     */
    fun enableButtons(enable: Boolean) {
        noThanksButton.isEnabled = enable;
        finContactsButton.isEnabled = enable;
    }

    /**
     * Children are stacked from the toolbar down, and each top is derived from the bottom of the
     * child above it. Every text gets 12dp of extra height under its measured lines and a 16dp gap
     * above it. Because a rect's width equals the view width minus 72dp, each text spans from 36dp
     * to the view width minus 36dp. For example, at 1080px wide and density 3, that is 108 to 972.
     */
    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        val width = p3 - p1
        val height = p4 - p2

        toolBar.layout(0, 0, width, toolBarHeight)

        var left = (width - imageWith) / 2
        var top = toolBarHeight + dpToPx(24)
        icon.layout(left, top, left + imageWith, top + imageHeight)

        left = (width - infoTextTitleRect.width()) / 2
        top += imageHeight + dpToPx(16)
        var right = width - left
        var bottom = top + infoTextTitleRect.height() + dpToPx(12)
        infoTextTitle.layout(left, top, right, bottom)

        left = (width - infoTextRect.width()) / 2
        top = bottom + dpToPx(16)
        right = width - left
        bottom = top + infoTextRect.height() + dpToPx(12)
        infoText.layout(left, top, right, bottom)

        left = (width - infoTextOtherRect.width()) / 2
        top = bottom + dpToPx(16)
        right = width - left
        bottom = top + infoTextOtherRect.height() + dpToPx(12)
        infoTextOther.layout(left, top, right, bottom)

        left = (width - buttonWith) / 2
        top = bottom + dpToPx(24)
        // Despite its name, this holds the top of the second button, which sits 16dp below the
        // bottom of the first.
        var right2 = top + buttonHeight + dpToPx(16)
        noThanksButton.layout(left, top, left + buttonWith, top + buttonHeight)
        finContactsButton.layout(left, right2, left + buttonWith, right2 + buttonHeight)

        // The overlay covers the whole view, toolbar included.
        progressLayout.layout(0, 0, width, height)

        // These coordinates are relative to progressLayout, which sits at (0,0), so the spinner
        // lands at the centre of this view. The call has to come after progressLayout.layout,
        // because the FrameLayout positions its child during its own layout pass and would
        // otherwise override this placement.
        left = width / 2 - progressBarWithHeight / 2
        top = height / 2 - progressBarWithHeight / 2
        progressBar.layout(left, top, left + progressBarWithHeight, top + progressBarWithHeight)
    }

    /**
     * Only the sizes in the specs are used, and their modes are ignored; the view reports exactly
     * those sizes.
     */
    override fun onMeasure(p0: Int, p1: Int) {
        val width = MeasureSpec.getSize(p0)
        val height = MeasureSpec.getSize(p1)

        toolBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(toolBarHeight, MeasureSpec.AT_MOST))

        icon.measure(MeasureSpec.makeMeasureSpec(imageWith, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.AT_MOST))

        createStaticLayout(infoTextTitle, width - dpToPx(72))
        createRect(width - dpToPx(72), infoTextTitleRect)
        // The height limit is the height of the StaticLayout built just above, so the 50dp
        // fallback is only reached while staticLayout is null.
        infoTextTitle.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(72), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(staticLayout?.height ?: dpToPx(50), MeasureSpec.AT_MOST))

        createStaticLayout(infoText, width - dpToPx(72))
        createRect(width - dpToPx(72), infoTextRect)
        infoText.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(72), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(staticLayout?.height ?: dpToPx(50), MeasureSpec.AT_MOST))

        createStaticLayout(infoTextOther, width - dpToPx(72))
        createRect(width - dpToPx(72), infoTextOtherRect)
        infoTextOther.measure(MeasureSpec.makeMeasureSpec(width - dpToPx(72), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(staticLayout?.height ?: dpToPx(50), MeasureSpec.AT_MOST))

        noThanksButton.measure(MeasureSpec.makeMeasureSpec(buttonWith, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY))

        finContactsButton.measure(MeasureSpec.makeMeasureSpec(buttonWith, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(buttonHeight, MeasureSpec.EXACTLY))

        // The FrameLayout measures the spinner with its own rules here. The next call then
        // remeasures the spinner at an exact 36dp square, so this order has to be kept.
        progressLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        progressBar.measure(MeasureSpec.makeMeasureSpec(progressBarWithHeight, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(progressBarWithHeight, MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

    /**
     * Receives the taps from the two buttons.
     */
    interface Delegate {
        fun onNoThanks()
        fun onFindContacts()
    }
}
