/*
 * Lays out a registration page that offers a Facebook sign-in button on top of the shared
 * registration base view. createUI builds the visible button and a hidden SDK LoginButton, and it
 * hides the arrow and the continue button. The frame getters compute positions from the real
 * screen height: short screens under 540 get smaller margins. setFrames and setMeasure apply those
 * frames on each pass, and the skip button is placed below the Facebook button's current frame.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.socios.components.ZButtonWithShadow
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView
import com.facebook.login.widget.LoginButton

/**
 * facebookButton is lateinit and is set only in createUI, so setFrames, setMeasure and
 * showProgressBar throw if they run before it.
 */
class SCSocialMediaView(context: Context) : SCBaseRegistrationView(context) {

    lateinit var facbookLoginButton: LoginButton
    lateinit var facebookButton: ZButtonWithShadow
    lateinit var linkedinButton: ZButtonWithShadow
    var facebookButtonTopMargin = 0f
    var linkedinButtonTopMargin = 0f
    var skipButtonTopMargin = 0f

    init {
        // Margins are converted from dp to pixels once, at construction.
        isRegistrationPage = true
        facebookButtonTopMargin = 95f.dpToPxFloat()
        linkedinButtonTopMargin = 22f.dpToPxFloat()
        skipButtonTopMargin = 41f.dpToPxFloat()
    }

    private fun createFacebookButton() {
        facebookButton = ZButtonWithShadow(context)
        facebookButton.imgIsLeft = true
        val title =  resources.getString(R.string.socios_media_facebookButton_title)
        createSocialMediaButton(facebookButton, title,
            R.drawable.sc_social_media_facebook_small_white)
    }

    /**
     * The SDK button is never shown and is added to this view, not contentView; it requests the
     * email, public_profile and user_friends read permissions.
     */
    private fun createFacebookLoginBtn() {
        facbookLoginButton = LoginButton(context)
        facbookLoginButton.visibility = GONE
        facbookLoginButton.setReadPermissions("email", "public_profile", "user_friends")
        addView(facbookLoginButton)
    }

    private fun createSocialMediaButton(button: ZButtonWithShadow, title: String, imageId: Int) {
        button.text = title
        button.zImageId = imageId

        contentView.addView(button)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        val layout = titleDescriptionLabel
        val title = resources.getString(R.string.socios_media_description)
        layout?.text = title
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        val layout = titleLabel
        val title = resources.getString(R.string.socios_media_title)
        layout?.text = title
    }

    override fun createUI() {
        super.createUI()
        arrowView?.visibility = GONE
        createFacebookButton()
        createFacebookLoginBtn()
        continueButton?.hide()
    }

    /**
     * Starts from the ideal top margin plus scrollingDeltaY and clamps the result to the range
     * minY..ideal. For example, an ideal of 240px with a delta of -100 gives 140, which is raised
     * to minY if minY is larger; a positive delta cannot push the frame below the ideal.
     */
    override fun getContentViewFrame(top: Boolean): Frame {
        val headerViewFrame = Frame()
        headerViewFrame.size.width = frame.width
        titleDescriptionLabel?.sizeToFit()
        headerViewFrame.size.height = frame.height

        val topMarginIdealDp = if (screenRealHeight >= 540) 240f else 210f
        val topMarginIdeal = topMarginIdealDp.dpToPxFloat()
        var topMarginProcessed = topMarginIdeal + scrollingDeltaY

        if (topMarginProcessed <= minY) {
            topMarginProcessed = minY
        } else if (topMarginProcessed >= topMarginIdeal) {
            topMarginProcessed = topMarginIdeal
        }

        headerViewFrame.origin.y = topMarginProcessed

        return headerViewFrame
    }

    /**
     * Short screens lift the button by 35dp, so it sits 60dp down instead of 95dp.
     */
    private fun getFacebookButtonFrame(): Frame {
        val screenHeight = screenRealHeight
        return if (screenHeight >= 540) {
            getSocialMediaButtonFrame(facebookButtonTopMargin)
        } else {
            getSocialMediaButtonFrame(facebookButtonTopMargin - 35f.dpToPxFloat())
        }
    }

    /**
     * Stacks a frame one button height plus 22dp below the Facebook button's top.
     */
    private fun getInstagramButtonFrame(): Frame {
        return getSocialMediaButtonFrame(
            getFacebookButtonFrame().origin.y + continueButtonHeight + linkedinButtonTopMargin
        )
    }

    fun getSocialMediaButtonFrame(top: Float): Frame {
        val frame = Frame()
        frame.size.width = continueButtonWidth
        frame.size.height = continueButtonHeight
        frame.origin.y = top
        // Centres the button horizontally within contentView, not within this view.
        frame.origin.x = contentView.frame.width / 2f - frame.width / 2f
        return frame
    }

    /**
     * Reads facebookButton.frame rather than recomputing it, so the Facebook frame must be
     * assigned first; setFrames does that before placing the skip button. The skip button is
     * 250x30dp and centred across this view's full width.
     */
    override fun getSkipButtonFrame(): Frame {
        val frame = Frame.BoundsFactory.create()
        frame.size.width = 250f.dpToPxFloat()
        val height = 30f.dpToPxFloat()
        frame.size.height = height
        frame.origin.y = facebookButton.frame.bottom + linkedinButtonTopMargin
        frame.origin.x = (this.frame.size.width - frame.width) / 2
        return frame
    }

    /**
     * Lifts the base title 40dp on tall screens and 20dp on short ones.
     */
    override fun getTitleLabelFrame(): Frame {
        val frame = super.getTitleLabelFrame()
        if (screenRealHeight >= 540) {
            frame.origin.y -= 40f.dpToPxFloat()
        } else {
            frame.origin.y -= 20f.dpToPxFloat()
        }
        return frame
    }


    override fun setFrames(keyboardOpened: Boolean) {
        super.setFrames(keyboardOpened)
        facebookButton.frame = getFacebookButtonFrame()
        skipButton?.frame = getSkipButtonFrame()
    }

    override fun setMeasure() {
        super.setMeasure()
        facebookButton.measure(getFacebookButtonFrame())
        skipButton?.measure(getSkipButtonFrame())
    }

    /**
     * Passes the same title string used when the button was created, so the button shows its
     * Facebook caption alongside the progress state.
     */
    fun showProgressBar(show: Boolean) {
        val title =  resources.getString(R.string.socios_media_facebookButton_title)
        facebookButton.configureNextButtonShowProgressBar(title, show)
    }


}
