/*
 * Builds a registration screen with a title and a description placed directly on this view, plus a
 * content view holding a container, a ScrollView and a FrameLayout that carries a continue button
 * and a skip button. createUI builds the views, and setMeasure and setFrames then size and place
 * them using the frame getters, several of which read frames already given to other views.
 * Background, inner-view and button clicks go to a weakly held RegistrationDelegate. Most
 * positions use one set of offsets when screenRealHeight is at least 540 and another below it.
 */
package com.zalrebex.zangi.socios.layouts

import android.content.Context
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.socios.components.SociosFonts
import com.zalrebex.zangi.socios.components.TextAlignment
import com.zalrebex.zangi.socios.components.ZButton
import com.zalrebex.zangi.socios.components.ZButtonWithShadow
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.components.ZView
import java.lang.ref.WeakReference
import unnamed.SCBaseView

/**
 * Subclasses can override the open create and get methods to change the texts and placement while
 * keeping the same view tree.
 */
open class SCBaseRegistrationView(context: Context) : SCBaseView(context) {
    lateinit var titleLabel: ZLabel
    lateinit var titleDescriptionLabel: ZLabel
    lateinit var skipButton: ZButton
    lateinit var continueButton: ZButtonWithShadow
    lateinit var scrollViewContainerView: ZView
    lateinit var innerScrollView: ScrollView
    lateinit var innerView: FrameLayout
    /**
     * The delegate is held weakly, so once the reference is null or cleared, clicks are silently
     * dropped.
     */
    var delegate : WeakReference<RegistrationDelegate>? = null
    val titleLabelTopMargin = dpToPxFloat(71.0f)
    val titleDescriptionLabelTopMargin = dpToPxFloat(10.0f)
    /**
     * These four base margins start at zero. The frame getters subtract them, so setting one moves
     * the continue or skip button up.
     */
    var continueButtonBaseBottomMargin = 0.0f
    var continueButtonBaseTopMargin = 0.0f
    var skipButtonBaseTopMargin = 0.0f
    var skipButtonBaseBottomMargin = 0.0f
    val transparancyViewTopMargin = dpToPxFloat(20.0f)
    val bottomViewTopMargin = dpToPxFloat(10.0f)
    val bottomViewBottomMargin = dpToPxFloat(40.0f)
    val continueButtonCornerRadius = dpToPxFloat(14.0f)
    val transparencyViewCornerRadius = dpToPxFloat(40.0f)
    val continueButtonWidth = dpToPxFloat(250.0f)
    val continueButtonHeight = dpToPxFloat(54.0f)

    /**
     * Order matters: the container must exist before the ScrollView, the ScrollView before the
     * FrameLayout, and the FrameLayout before both buttons, because each is added to the one
     * before it. bringToFront puts the content view above the labels added earlier.
     */
    override fun createUI() {
        super.createUI()
        createTitleLabel()
        createTitleDescriptionLabel()
        createInnerScrollViewContainer()
        createScrollView()
        createFrameLayout()
        createContinueButton()
        createSkipButton()
        contentView.bringToFront()
        // Taps on the bare background and on the inner FrameLayout both count as a background
        // click.
        setOnClickListener {
            delegate?.get()?.onBackgroundClick()
        }
        innerView.setOnClickListener {
            delegate?.get()?.onBackgroundClick()
        }
    }

    /**
     * The resting Y is 275dp on tall screens and 190dp on short ones, shifted by scrollingDeltaY
     * and clamped between minY and that resting Y. For example, at rest 275dp with a delta of
     * -100dp the Y becomes 175dp, unless that is below minY. A positive delta never pushes the
     * view below its resting position.
     */
    override fun getContentViewFrame(forRenderer: Boolean): Frame {
        var frame = Frame()
        frame.size.width = this.frame.width
        frame.size.height = this.frame.height
        var currentY = dpToPxFloat(275f)
        if (screenRealHeight >= 540) {
            frame.origin.y = currentY + scrollingDeltaY
        } else {
            currentY = dpToPxFloat(190f)
            frame.origin.y = currentY + scrollingDeltaY
        }
        // Keep the content view between the minimum Y and its resting position
        if (frame.origin.y <= minY) {
            frame.origin.y = minY
        } else if (frame.origin.y >= currentY) {
            frame.origin.y = currentY
        }
        return frame
    }

    open fun createTitleLabel() {
        titleLabel = ZLabel(context)
        titleLabel.text = resources.getString(R.string.socios_goals_title)
        titleLabel.zFont = ZFont(SociosFonts.getExtraBoldFontId(), dpToPxFloat(28f))
        if (LayoutDirectionManager.isRtl()) {
            titleLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        titleLabel.textColor = ContextCompat.getColor(context!!, R.color.sc_whitecolor)
        titleLabel.zBackgroundColor = ContextCompat.getColor(context!!, R.color.sc_clearcolor)
        addView(titleLabel)
    }

    open fun createTitleDescriptionLabel() {
        titleDescriptionLabel = ZLabel(context)
        titleDescriptionLabel.text = resources.getString(R.string.socios_goals_description)
        titleDescriptionLabel.zFont = ZFont(SociosFonts.getRegularFontId(), dpToPxFloat(16f))
        if (LayoutDirectionManager.isRtl()) {
            titleDescriptionLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        titleDescriptionLabel.textColor = ContextCompat.getColor(context!!, R.color.sc_whitecolor)
        titleDescriptionLabel.zBackgroundColor = ContextCompat.getColor(context!!, R.color.sc_clearcolor)
        addView(titleDescriptionLabel)
    }

    private fun createInnerScrollViewContainer() {
        scrollViewContainerView = ZView(context)
        contentView.addView(scrollViewContainerView)
    }

    private fun createScrollView() {
        innerScrollView = ScrollView(context)
        // With clipToPadding off, the children can draw into the ScrollView's padding area.
        innerScrollView.clipToPadding = false
        scrollViewContainerView.addView(innerScrollView)
    }

    private fun createFrameLayout() {
        innerView = FrameLayout(context)
        innerScrollView.addView(innerView)
    }

    open fun createContinueButton() {
        continueButton = ZButtonWithShadow(context)
        continueButton.text = resources.getString(R.string.sc_continue_text)
        // The button's target calls onContinueButtonClicked, which forwards to the delegate.
        continueButton.addTarget { onContinueButtonClicked() }
        innerView.addView(continueButton)
    }

    open fun createSkipButton() {
        skipButton = ZButton(context)
        skipButton.zFont = ZFont(R.font.sc_muli_regular, dpToPxFloat(16.0f))
        skipButton.text = resources.getString(R.string.sc_skip_text)
        skipButton.textColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        skipButton.setUnderLineHidden(true)
        skipButton.setBackground(ContextCompat.getDrawable(context, R.drawable.sc_transparent_button_drawable))
        skipButton.addTarget { onSkipButtonClicked() }
        innerView.addView(skipButton)
    }

    fun onContinueButtonClicked() {
        delegate?.get()?.onContinueButtonClicked()
    }

    fun onSkipButtonClicked() {
        delegate?.get()?.onSkipButtonClicked()
    }

    /**
     * screenRealHeight is recomputed first because every getter branches on it. The title is
     * framed before the description, which reads titleLabel.frame.bottom. The skip button is
     * framed before the continue button, whose Y comes from skipButton.getY().
     */
    override fun setFrames(forAnimate: Boolean) {
        super.setFrames(forAnimate)
        screenRealHeight = BaseScreen.getConfigurationService().getScreenHeight() / dpToPx(1)
        titleLabel.frame = getTitleLabelFrame()
        titleDescriptionLabel.frame = getTitleDescriptionLabelFrame()
        scrollViewContainerView.frame = getInnerScrollViewContainerViewFrame()
        innerScrollView.layout(getInnerScrollViewFrame().left,
                getInnerScrollViewFrame().top,
                getInnerScrollViewFrame().rightInt,
                getInnerScrollViewFrame().bottomInt)
        innerView.layout(getInnerViewFrame().left,
                getInnerViewFrame().top,
                getInnerViewFrame().rightInt,
                getInnerViewFrame().bottomInt)
        skipButton.frame = getSkipButtonFrame()
        continueButton.frame = getContinueButtonFrame()
    }

    /**
     * Measuring reuses the same getters, so the sizes come from whatever frames the views hold
     * when this runs.
     */
    override fun setMeasure() {
        super.setMeasure()
        titleLabel.measure(getTitleLabelFrame())
        titleDescriptionLabel.measure(getTitleDescriptionLabelFrame())
        scrollViewContainerView.measure(getInnerScrollViewContainerViewFrame())
        innerScrollView.measure(getInnerViewFrame().size.width.toInt(), getInnerViewFrame().size.height.toInt())
        innerView.measure(getInnerViewFrame().size.width.toInt(), getInnerViewFrame().size.height.toInt())
        skipButton.measure(getSkipButtonFrame())
        continueButton.measure(getContinueButtonFrame())
    }

    /**
     * The width is the screen width minus 36dp. The height is 80dp for a multi-line title and 50dp
     * otherwise. Y is 15% (or 13% on short screens) of this view's height minus half the title's
     * current frame height. For example, with a height of 2000px and a title height of 150px, Y =
     * 300 - 75 = 225px.
     */
    open fun getTitleLabelFrame(): Frame {
        val frame = Frame()
        frame.size.width = BaseScreen.getConfigurationService().getScreenWidth().toFloat() - dpToPx(36)
        val titleLayout = titleLabel.staticLayout
        // The title's staticLayout must already exist here, or the !! throws.
        val countLines = titleLayout?.getLineCount()!!
        if (countLines > 1) {
            frame.size.height = dpToPxFloat(80f)
        } else {
            frame.size.height = dpToPxFloat(50f)
        }
        frame.origin.y = dpToPxFloat(84f)
        if (screenRealHeight >= 540) {
            frame.origin.y = super.frame.height * 0.15f - titleLabel.frame.height * 0.5f
        } else {
            frame.origin.y = super.frame.height * 0.13f - titleLabel.frame.height * 0.5f
        }
        frame.origin.x = dpToPxFloat(36f)
        return frame
    }

    /**
     * The height follows the laid-out text, falling back to 90dp when no layout exists yet. The
     * label sits 15dp below the title on tall screens and 4dp below it on short ones, with a fixed
     * width of 300dp.
     */
    open fun getTitleDescriptionLabelFrame(): Frame {
        val frame = Frame()
        val titleLayout = titleDescriptionLabel.staticLayout
        if (titleLayout != null) {
            frame.size.height = titleLayout.getHeight().toFloat()
        } else {
            frame.size.height = dpToPxFloat(90f)
        }
        if (screenRealHeight >= 540) {
            frame.origin.y = titleLabel.frame.bottom + dpToPxFloat(15f)
        } else {
            frame.origin.y = titleLabel.frame.bottom + dpToPxFloat(4f)
        }
        frame.size.width = dpToPxFloat(300f)
        frame.origin.x = dpToPxFloat(36f)
        return frame
    }

    /**
     * This frame is relative to the container, shifted up 15dp and matching the container's size.
     */
    open fun getInnerScrollViewFrame(): Frame {
        val frame = Frame()
        frame.origin.y = -dpToPxFloat(15f)
        frame.origin.x = dpToPxFloat(0f)
        frame.size.width = scrollViewContainerView.frame.width
        frame.size.height = scrollViewContainerView.frame.height
        return frame
    }

    /**
     * The inner view matches the whole content view rather than the container, also shifted up
     * 15dp.
     */
    open fun getInnerViewFrame(): Frame {
        val frame = Frame()
        frame.origin.y = -dpToPxFloat(15f)
        frame.origin.x = 0f
        frame.size.width = contentView.frame.width
        frame.size.height = contentView.frame.height
        return frame
    }

    /**
     * When hasInnerScrolling is set, the container loses pushHeight from its height.
     */
    open fun getInnerScrollViewContainerViewFrame(): Frame {
        val frame = Frame()
        frame.origin.y = dpToPxFloat(34f)
        frame.origin.x = dpToPxFloat(0f)
        frame.size.width = contentView.frame.width
        if (hasInnerScrolling) {
            frame.size.height = contentView.frame.height - pushHeight
        } else {
            frame.size.height = contentView.frame.height
        }
        return frame
    }

    /**
     * Y is the skip button's Y minus 90dp and the two base margins. X centres the 250dp button: at
     * density 3 on a 1080px-wide view, (1080 - 750) / 2 = 165px.
     */
    open fun getContinueButtonFrame(): Frame {
        val frame = Frame()
        val continueButtonCurrentY = getContinueButtonY() - continueButtonBaseTopMargin - continueButtonBaseBottomMargin
        frame.size.width = continueButtonWidth
        frame.size.height = continueButtonHeight
        frame.origin.y = continueButtonCurrentY
        frame.origin.x = ((this.frame.size.width - continueButtonWidth) / 2)
        return frame
    }

    /**
     * Y counts up from the content view's height: the height minus 365dp (225dp on short screens),
     * minus the 40dp button height and skipButtonBaseTopMargin. At density 3 with a height of
     * 2000px on a tall screen, that is 2000 - 1095 - 120 = 785px.
     */
    open fun getSkipButtonFrame(): Frame {
        val frame = Frame.zero()
        frame.size.width = dpToPxFloat(250f)
        frame.size.height = dpToPxFloat(40f)
        if (screenRealHeight >= 540) {
            frame.origin.y = contentView.frame.height - dpToPxFloat(365f) - frame.height - skipButtonBaseTopMargin
        } else {
            frame.origin.y = contentView.frame.height - dpToPxFloat(225f) - frame.height - skipButtonBaseTopMargin
        }
        frame.origin.x = ((this.frame.size.width - frame.width) / 2)
        return frame
    }

    /**
     * This reads the skip button's current laid-out Y, so the result is only up to date after the
     * skip button has been framed.
     */
    fun getContinueButtonY() : Float {
        return skipButton.getY() - dpToPxFloat(90f)
    }
}
