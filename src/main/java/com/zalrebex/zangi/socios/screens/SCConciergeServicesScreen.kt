/*
 * Shows a concierge-services step of the registration flow. It retitles the inherited title and
 * continue button, hides the description and skip button, shows arrowView and adds one extra label
 * to innerView. The label's frame comes from one helper for both measuring and placing, so the two
 * passes agree.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCConciergeServicesScreen(context: Context) : SCBaseRegistrationView(context) {
    lateinit var asAnGlobalLabel: ZLabel

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = context.getString(R.string.sc_concierge_services_text)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.visibility = GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = GONE
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.text = context.getString(R.string.sc_find_your_concierge_text)
    }

    private fun createAsAnExclusiveLabel() {
        asAnGlobalLabel = ZLabel(context)
        asAnGlobalLabel.text = context.getString(R.string.sc_a_global_team_of_lifestyle_managers_text)
        asAnGlobalLabel.zFont = ZFont(R.font.sc_muli_regular, 16F.dpToPxFloat())
        innerView.addView(asAnGlobalLabel)
    }

    private fun getAsAnExclusiveLabelFrame(): Frame {
        val frame = Frame.BoundsFactory.create()
        frame.origin.x = 36F.dpToPxFloat()
        frame.origin.y = 56F.dpToPxFloat()
        // Leaves a 36dp inset on each side. On a 1080 px wide view at density 3, x is 108 and the
        // width is 864.
        frame.size.width = this.frame.width - 2 * frame.origin.x
        frame.size.height = 120F.dpToPxFloat()
        return frame
    }

    override fun setFrames(showKeepView: Boolean) {
        super.setFrames(showKeepView)
        asAnGlobalLabel.frame = getAsAnExclusiveLabelFrame()
    }

    override fun setMeasure() {
        super.setMeasure()
        asAnGlobalLabel.measure(getAsAnExclusiveLabelFrame())
    }

    init {
        arrowView.visibility = VISIBLE
        // The label has to exist before setMeasure or setFrames reads the lateinit
        // asAnGlobalLabel, or that read throws.
        createAsAnExclusiveLabel()
    }
}
