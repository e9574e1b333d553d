/*
 * Builds the "my account" registration screen: a square add-account icon button sits above a
 * continue button and a skip button, stacked vertically and centered. The base registration view's
 * hooks are overridden to set texts and tap actions and to supply frames. Each frame is derived
 * from the one above it, so all positions trace back to the icon frame. Icon taps go to
 * myAccountDelegate, while continue and skip taps go to the base class's delegate.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.ZButton
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

open class SCMyAccountFragmentView(context: Context) : SCBaseRegistrationView(context) {

    /**
     * Side length in pixels of the square icon, used for both its width and height.
     */
    val IMAGE_HEIGHT = 186.dpToPx()

    /**
     * Only icon taps reach this listener, so it is separate from the delegate behind the continue
     * and skip buttons.
     */
    var myAccountDelegate: CompletionListener? = null

    var iconImage: ZButton? = null
    var heightView: Int = 0

    init {
        isRegistrationPage = true
        arrowView.visibility = View.GONE

        createIconImage()
    }

    private fun createIconImage() {
        iconImage = ZButton(context)
        iconImage?.zImageId = R.drawable.ic_sc_add_my_account
        iconImage?.background = ContextCompat.getDrawable(context, R.drawable.sc_transparent_button_drawable)
        // With no delegate set, a tap does nothing.
        iconImage?.addTarget {
            myAccountDelegate?.onCompleted()
        }
        innerView.addView(iconImage)
    }

    /**
     * Recomputed on every call from the current screen height and content width, so layout and
     * measurement always agree.
     */
    private fun getImageFieldFrame(): Frame {
        var frame = Frame()
        frame.size.width = IMAGE_HEIGHT.toFloat()
        frame.size.height = IMAGE_HEIGHT.toFloat()
        // Smaller screens get a smaller top offset
        if (screenRealHeight >= 540) {
            frame.origin.y = 80f.dpToPxFloat()
        } else {
            frame.origin.y = 40f.dpToPxFloat()
        }
        // Center horizontally within the content view
        frame.origin.x = contentView.frame.size.width/2 - (frame.width/2)

        return frame
    }

    override fun createContinueButton() {
        super.createContinueButton()

        continueButton.text = resources.getString(R.string.sc_continue_text)
        continueButton.addTarget {
            delegate?.get()?.onContinueButtonClicked()
        }
    }

    override fun createSkipButton() {
        super.createSkipButton()

        skipButton.text = resources.getString(R.string.sc_skip_text)
        skipButton.addTarget {
            delegate?.get()?.onSkipButtonClicked()
        }
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()

        titleDescriptionLabel.text = resources.getString(R.string.socios_my_account_description)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()

        titleLabel.text = resources.getString(R.string.socios_my_account_title)
    }

    override fun getContinueButtonFrame(): Frame {
        var frame = Frame()
        getContinueButtonY()

        frame.size.width = continueButtonWidth.toFloat()
        frame.size.height = continueButtonHeight.toFloat()
        // On a screen at least 540 tall the icon starts 80dp down and spans 186dp, and the button
        // follows 45dp below it.
        frame.origin.y = getImageFieldFrame().bottom + 45.dpToPx()
        frame.origin.x = (this.frame.size.width - continueButtonWidth)/2

        return frame
    }

    override fun getSkipButtonFrame(): Frame {
        val labelFrameWidth = 250f.dpToPxFloat()
        val labelFrameHeight = 30f.dpToPxFloat()

        var frame = Frame.BoundsFactory.create()
        frame.size.width = labelFrameWidth
        frame.size.height = labelFrameHeight
        // Sits 15dp below the continue button, so moving the icon shifts both buttons.
        frame.origin.y = getContinueButtonFrame().bottom + 15.dpToPx()
        frame.origin.x = (this.frame.size.width - frame.width)/2

        return frame
    }

    override fun measure(frame: Frame) {
        super.measure(frame)

        // The icon is measured with the same frame that setFrames later assigns.
        iconImage?.measure(getImageFieldFrame())
    }

    override fun setFrames(value: Boolean) {
        super.setFrames(value)

        iconImage?.frame = getImageFieldFrame()
    }

    fun showProgressBar(value: Boolean) {
        // The continue label is passed again so the button can show its normal text when the
        // progress bar is hidden.
        continueButton.configureNextButtonShowProgressBar(resources.getString(R.string.sc_continue_text), value)
    }
}
