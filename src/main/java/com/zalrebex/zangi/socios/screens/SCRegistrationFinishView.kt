/*
 * Configures the last registration step: it hides the arrow and sets finish-specific texts on the
 * continue button, skip button, title and description created by `SCBaseRegistrationView`. It
 * overrides several frame getters to reposition content vertically. The content frame follows the
 * scroll delta but stays between `minY` and a default offset, the title is raised 40dp, and the
 * skip button is placed relative to the continue button's frame.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.View
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCRegistrationFinishView(context: Context):
        SCBaseRegistrationView(context) {
    init {
        isRegistrationPage = true
        arrowView.visibility = View.GONE
    }

    /**
     * Each `create…` override calls the base method first, which must set the field, and only then
     * replaces its text.
     */
    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.text = resources.getString(R.string.sc_yes_lets_get_started_text)
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.text = resources.getString(R.string.socios_finish_skipButton_title)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text = resources.getString(R.string.socios_finish_description)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.socios_finish_title)
    }

    override fun getContentViewFrame(animate: Boolean): Frame {
        val contentFrame = Frame()
        contentFrame.size.setWidth(frame.width)
        titleDescriptionLabel.sizeToFit()
        contentFrame.size.setHeight(frame.height)
        // Screens whose `screenRealHeight` is under 540 start the content higher, at 190dp instead
        // of 240dp.
        val defaultY = if (screenRealHeight < 540) dpToPxFloat(190f)
        else dpToPxFloat(240f)
        val maxValue = defaultY + scrollingDeltaY
        // Keep the scrolled offset between minY and the default offset
        val minMaxValue = if (maxValue <= minY) {
            minY
        } else {
            if (maxValue >= defaultY) {
                defaultY
            } else {
                maxValue
            }
        }
        contentFrame.origin.y = minMaxValue
        return contentFrame
    }

    override fun getTitleLabelFrame(): Frame {
        val titleLabelFrame = super.getTitleLabelFrame()
        titleLabelFrame.origin.y =  titleLabelFrame.origin.y - dpToPxFloat(40f)
        return titleLabelFrame
    }

    override fun getContinueButtonFrame(): Frame {
        val continueButtonFrame = Frame()
        val buttonY = getContinueButtonY()
        continueButtonFrame.size.setWidth(continueButtonWidth)
        continueButtonFrame.size.setHeight(continueButtonHeight)
        // The vertical position depends only on a third of the content view's height, minus the
        // button height, so that frame must already be set.
        continueButtonFrame.origin.y = contentView.frame.size.height / 3 - continueButtonHeight
        continueButtonFrame.origin.x = ((frame.size.width - continueButtonWidth) / 2)
        return continueButtonFrame
    }

    override fun getSkipButtonFrame(): Frame {
        val skipButtonFrame = Frame.BoundsFactory.create()
        skipButtonFrame.size.setWidth(dpToPxFloat(250f))
        skipButtonFrame.size.setHeight(dpToPxFloat(30f))
        // The skip button sits 30dp below the continue button's current bottom, so the continue
        // button must already have been laid out. Its 250dp width is centred on the view.
        skipButtonFrame.origin.y = continueButton.frame.bottom + dpToPx(30)
        skipButtonFrame.origin.x = (frame.size.width - skipButtonFrame.width) / 2
        return skipButtonFrame
    }
}
