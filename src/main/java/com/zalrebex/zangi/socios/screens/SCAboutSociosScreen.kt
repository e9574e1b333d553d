/*
 * Builds an about screen on the shared registration layout. It shows the back arrow, hides the
 * continue and skip buttons, sets the title and a version line, and adds five text labels to
 * innerView. The labels form a vertical stack with 36dp side insets. Each frame getter places its
 * label a fixed dp gap below the previous label's current frame bottom. setFrames assigns those
 * frames from top to bottom, and setMeasure measures each label against the same computed frames.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.view.Gravity
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.socios.components.TextAlignment
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZLabel
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCAboutSociosScreen(context: Context): SCBaseRegistrationView(context) {

    lateinit var missionLabel: ZLabel
    lateinit var sociosMemberClubLabel: ZLabel
    lateinit var moreAboutUsLabel: ZLabel
    lateinit var termsAndPrivacyLabel: ZLabel
    lateinit var contactUsLabel: ZLabel


    /**
     * The labels are created in visual order. Reading any lateinit label field before its create
     * method has run throws UninitializedPropertyAccessException.
     */
    init {
        arrowView.visibility = VISIBLE
        createMissionLabelLabel()
        createSociosMemberClubLabel()
        createMoreAboutUsLabel()
        createTermsAndPrivacyLabel()
        createContactUsLabel()
    }

    private fun createContactUsLabel() {
        contactUsLabel = ZLabel(context)
        contactUsLabel.text = context.getString(R.string.sc_contact_us_text)
        contactUsLabel.zFont = ZFont(R.font.sc_muli_bold_roman, dpToPxFloat(14.0f))
        // The more-about, terms and contact labels share this background drawable and
        // CENTER_VERTICAL gravity. The mission and member-club labels have neither.
        contactUsLabel.setBackgroundResource(R.drawable.sc_item_clicked_backgrount_dark)
        contactUsLabel.gravity = Gravity.CENTER_VERTICAL
        // Alignment is changed only in RTL layouts. Otherwise the label keeps ZLabel's default
        // alignment.
        if (LayoutDirectionManager.isRtl()) {
            contactUsLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        innerView.addView(contactUsLabel)
    }

    private fun getContactUsLabelFrame(): Frame {
        val rect = Frame.BoundsFactory.create()
        rect.origin.x = dpToPxFloat(36f)
        // Contact is the bottom row. It sits 24dp below the terms label, so it moves whenever any
        // row above it changes height.
        rect.origin.y = dpToPxFloat(24f) + termsAndPrivacyLabel.frame.bottom
        // Width is the screen frame width minus the inset on both sides. For example, a frame
        // 1080px wide at density 3 gives x = 108 and width = 1080 - 216 = 864.
        rect.size.width = frame.width - 2 * rect.origin.x
        rect.size.height = dpToPxFloat(35f)
        return rect
    }

    private fun createMissionLabelLabel() {
        missionLabel = ZLabel(context)
        missionLabel.text = context.getString(R.string.sc_mission_text)
        if (LayoutDirectionManager.isRtl()) {
            missionLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        missionLabel.zFont = ZFont(R.font.sc_muli_bold_roman, dpToPxFloat(14.0f))
        innerView.addView(missionLabel)
    }

    private fun getMissionLabelFrame(): Frame {
        val rect = Frame.BoundsFactory.create()
        rect.origin.x = dpToPxFloat(36f)
        // Mission is the only label with an absolute y. Every other row is offset from it through
        // the chain of frame.bottom reads.
        rect.origin.y = dpToPxFloat(46f)
        rect.size.width = frame.width - 2 * rect.origin.x
        rect.size.height = dpToPxFloat(35f)
        return rect
    }

    private fun createSociosMemberClubLabel() {
        sociosMemberClubLabel = ZLabel(context)
        sociosMemberClubLabel.text = context.getString(R.string.sc_socios_member_club_text)
        sociosMemberClubLabel.zFont = ZFont(R.font.sc_muli_regular, dpToPxFloat(14.0f))
        if (LayoutDirectionManager.isRtl()) {
            sociosMemberClubLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        innerView.addView(sociosMemberClubLabel)
    }

    private fun getSociosMemberClubLabelFrame(): Frame {
        val rect = Frame.BoundsFactory.create()
        rect.origin.x = dpToPxFloat(36f)
        // At density 1 the chain runs as follows: mission 46..81, member club 87..190, more about
        // 226..261, terms 285..320, contact 344..379.
        rect.origin.y = dpToPxFloat(6f) + missionLabel.frame.bottom
        rect.size.width = frame.width - 2 * rect.origin.x
        // The member-club label is given 103dp, while every other label is 35dp tall.
        rect.size.height = dpToPxFloat(103f)
        return rect
    }

    private fun createMoreAboutUsLabel() {
        moreAboutUsLabel = ZLabel(context)
        moreAboutUsLabel.text = context.getString(R.string.sc_more_about_us_text)
        moreAboutUsLabel.zFont = ZFont(R.font.sc_muli_bold_roman, dpToPxFloat(14.0f))
        moreAboutUsLabel.setBackgroundResource(R.drawable.sc_item_clicked_backgrount_dark)
        moreAboutUsLabel.gravity = Gravity.CENTER_VERTICAL
        if (LayoutDirectionManager.isRtl()) {
            moreAboutUsLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        innerView.addView(moreAboutUsLabel)
    }

    private fun getMoreAboutUsLabelFrame(): Frame {
        val rect = Frame.BoundsFactory.create()
        rect.origin.x = dpToPxFloat(36f)
        rect.origin.y = dpToPxFloat(36f) + sociosMemberClubLabel.frame.bottom
        rect.size.width = frame.width - 2 * rect.origin.x
        rect.size.height = dpToPxFloat(35f)
        return rect
    }

    private fun createTermsAndPrivacyLabel() {
        termsAndPrivacyLabel = ZLabel(context)
        termsAndPrivacyLabel.text = context.getString(R.string.sc_terms_and_privacy_policy_text)
        termsAndPrivacyLabel.zFont = ZFont(R.font.sc_muli_bold_roman, dpToPxFloat(14.0f))
        termsAndPrivacyLabel.setBackgroundResource(R.drawable.sc_item_clicked_backgrount_dark)
        termsAndPrivacyLabel.gravity = Gravity.CENTER_VERTICAL
        if (LayoutDirectionManager.isRtl()) {
            termsAndPrivacyLabel.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.right
        }
        innerView.addView(termsAndPrivacyLabel)
    }

    private fun getTermsAndPrivacyLabelFrame(): Frame {
        val rect = Frame.BoundsFactory.create()
        rect.origin.x = dpToPxFloat(36f)
        rect.origin.y = dpToPxFloat(24f) + moreAboutUsLabel.frame.bottom
        rect.size.width = frame.width - 2 * rect.origin.x
        rect.size.height = dpToPxFloat(35f)
        return rect
    }

    override fun createContinueButton() {
        super.createContinueButton()
        // The base class still creates the button. This screen only hides it afterwards, so code
        // that expects continueButton to exist keeps working.
        continueButton.visibility = GONE
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.visibility = GONE
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = context.getString(R.string.sc_settings_about_socios)
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        val versionFixLabelFactory = StringBuilder()
            .append("Version number ")
            .append("2.3.4")
            .toString()
        titleDescriptionLabel.text = versionFixLabelFactory
        // The final text is the localized version-number string, followed by a space and the
        // version.
        titleDescriptionLabel.text = context.getString(R.string.sc_version_number_text) + " 2.3.4"
        titleDescriptionLabel.zFont = ZFont(R.font.sc_muli_extra_light_italic, dpToPxFloat(16.0f))
        // The version line uses its own extra-light italic font at 16dp and a color resource,
        // instead of the base label's styling.
        titleDescriptionLabel.textColor = ContextCompat.getColor(context, R.color.sc_light_bg_color)
    }

    override fun setFrames(notch: Boolean) {
        // The base frames are set first, so frame.width is current before the label widths derive
        // from it. The labels must then be assigned top to bottom, because each getter reads the
        // frame just set on the label above it.
        super.setFrames(notch)
        missionLabel.frame = getMissionLabelFrame()
        sociosMemberClubLabel.frame = getSociosMemberClubLabelFrame()
        moreAboutUsLabel.frame = getMoreAboutUsLabelFrame()
        termsAndPrivacyLabel.frame = getTermsAndPrivacyLabelFrame()
        contactUsLabel.frame = getContactUsLabelFrame()
    }

    /**
     * The getters here read whatever frames the labels above currently hold. The measured sizes
     * therefore match the layout only after setFrames has assigned those frames.
     */
    override fun setMeasure() {
        super.setMeasure()
        missionLabel.measure(getMissionLabelFrame())
        sociosMemberClubLabel.measure(getSociosMemberClubLabelFrame())
        moreAboutUsLabel.measure(getMoreAboutUsLabelFrame())
        termsAndPrivacyLabel.measure(getTermsAndPrivacyLabelFrame())
        contactUsLabel.measure(getContactUsLabelFrame())
    }
}
