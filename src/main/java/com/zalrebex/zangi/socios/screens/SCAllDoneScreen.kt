/*
 * The final registration screen, built on SCBaseRegistrationView: it overrides the base's create
 * hooks to set the title, description and continue-button texts, hides the skip button and back
 * arrow, and overrides the frame getters to place each element. The content frame's top follows
 * scrollingDeltaY but is clamped between minY and 200dp. The title moves up 40dp when
 * screenRealHeight is at least 540.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.View
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCAllDoneScreen(context: Context) : SCBaseRegistrationView(context) {
    init {
        id = R.id.sc_all_done_screen_id
        arrowView.visibility = View.GONE
        isRegistrationPage = true
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.text = resources.getString(R.string.sc_go_text)
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.hide()
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text = resources.getString(R.string.sc_all_done_info_text)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.sc_all_done_text)
    }

    override fun getContentViewFrame(animated: Boolean): Frame {
        val frame = Frame()

        frame.size.width = this.frame.width

        titleDescriptionLabel.sizeToFit()
        frame.size.height = this.frame.height
        // The top starts at 200dp and moves with the scroll delta, then is clamped into [minY,
        // 200dp]. For example, a delta of -50dp gives 150dp if that is still above minY. A
        // positive delta is capped at 200dp. The minY check comes first, so if minY exceeded
        // 200dp, minY would win.
        val y = dpToPxFloat(200f) + scrollingDeltaY
        if (y <= minY) {
            frame.origin.y = minY.toFloat()
        }
        else if (y >= dpToPxFloat(200f)) {
            frame.origin.y = dpToPxFloat(200f)
        }
        else {
            frame.origin.y = y
        }
        return frame
    }

    override fun getContinueButtonFrame(): Frame {
        val y = getContinueButtonY()
        val f = Frame()
        f.size.width = continueButtonWidth
        f.size.height = continueButtonHeight
        // The button sits at a fixed 100dp from the top and is centred horizontally. For example,
        // a width of 1080 and a button width of 600 give x = 240.
        f.origin.y = dpToPxFloat(100f)
        f.origin.x = (frame.size.width - continueButtonWidth) / 2
        return f

    }

    override fun getTitleDescriptionLabelFrame(): Frame {
        val frame = Frame()
        frame.size.width = dpToPxFloat(300f)
        titleDescriptionLabel.sizeToFit()
        titleDescriptionLabel?.let {
            frame.size.height = titleDescriptionLabel.frame.height
        }
        frame.origin.x = dpToPxFloat(36f)
        // The description is placed 9dp below the title's bottom edge, so the title frame must be
        // current before this frame is used.
        frame.origin.y = titleLabel.frame.bottom + dpToPxFloat(9f)
        return frame
    }

    override fun getTitleLabelFrame(): Frame {
        val frame = super.getTitleLabelFrame()
        // The base title position is kept on smaller screens and moved up 40dp on larger ones.
        if (screenRealHeight >= 540) {
            frame.origin.y -= dpToPxFloat(40f)
        }
        return frame
    }

    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)
    }
}
