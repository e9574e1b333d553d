package com.zalrebex.zangi.managers

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

/**
 * Lazily built, shared Paint objects, one per text or line style. Each getter builds its paint on
 * first use and returns the same instance after that, so a caller that changes size, color or
 * typeface on a returned paint changes it for every other user. Nothing here guards the null check
 * and the build, so two threads making the first call together can each build a paint, and the
 * later assignment wins.
 */
object PaintManager {
    private var textPaint14: TextPaint? = null
    private var bodyPaint16: TextPaint? = null
    private var dividerPaint: Paint? = null
    private var linkLinePaint: Paint? = null
    private var callButtonPaint: Paint? = null
    private var callButtonOutlinePaint: Paint? = null
    private var contactNamePaint: TextPaint? = null
    private var whiteTextPaint19: TextPaint? = null
    private var whiteTextPaint14: TextPaint? = null
    private var whiteTextPaint12: TextPaint? = null
    private var whiteBoldPaint18: TextPaint? = null
    private var subTextPaint: TextPaint? = null
    private var subTextBoldPaint: TextPaint? = null
    private var tabIconPaint: TextPaint? = null
    private var callTamePaint: TextPaint? = null
    private var contactInfoPaint: TextPaint? = null
    private var linkPaint16: TextPaint? = null
    private var headerPaint16: TextPaint? = null
    private var headerPaint28: TextPaint? = null
    private var subscriptionPaint: TextPaint? = null
    private var blackMediumPaint: TextPaint? = null
    private var callCancelPaint: Paint? = null
    /**
     * Read once, when the object is first touched, so any later change to this color resource or
     * the theme is not seen by the paints that use it. This line also makes the object need the
     * main context to be ready before any getter runs.
     */
    private val accentColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.conversation_messages_text_color)
    private var linkTextPaint: TextPaint? = null
    private var boldTextPaint: TextPaint? = null

    private var titlePaint30: TextPaint? = null
    private var titlePaint26: TextPaint? = null
    private var titlePaint24: TextPaint? = null
    private var titlePaint20: TextPaint? = null

    private var smallBoldPaint: TextPaint? = null
    private var urlTextPaint: TextPaint? = null

    private fun initSubTextPaint() {
        subTextPaint = TextPaint()
        subTextPaint?.textSize = 14f.dpToPxFloat()
        subTextPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_sub_text_color)
    }

    private fun initCallTamePaint() {
        callTamePaint = TextPaint()
        callTamePaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.call_tame_txt)
        callTamePaint?.textSize = 14f.dpToPxFloat()
        callTamePaint?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initWhiteTextPaint19() {
        whiteTextPaint19 = TextPaint()
        whiteTextPaint19?.textSize = 19f.dpToPxFloat()
        whiteTextPaint19?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
    }

    private fun initWhiteTextPaint14() {
        whiteTextPaint14 = TextPaint()
        whiteTextPaint14?.textSize = 14f.dpToPxFloat()
        whiteTextPaint14?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
    }

    private fun initTextPaint14() {
        // ANTI_ALIAS_FLAG smooths glyph edges; the paints built with a plain TextPaint() leave it
        // off.
        textPaint14 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint14?.textSize = 14f.dpToPxFloat()
        textPaint14?.color = accentColor
    }

    private fun initBodyPaint16() {
        bodyPaint16 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        bodyPaint16?.textSize = 16f.dpToPxFloat()
        bodyPaint16?.color = accentColor
    }

    private fun initDividerPaint() {
        dividerPaint = Paint()
        dividerPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.divider_color)
    }

    /**
     * The returned paint is the same object stored in the field; the getter below ignores the
     * return value and reads the field.
     */
    private fun initCallButtonPaint() : Paint {
        callButtonPaint = Paint()
        callButtonPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.contact_info_call_button_color)
        callButtonPaint?.style = Paint.Style.STROKE
        // STROKE style means shapes drawn with this paint are outlined, not filled. The 2dp width
        // is, for example, 6px on a density-3 screen.
        callButtonPaint?.strokeWidth = 2f.dpToPxFloat()
        // Safe to force here because the field was assigned just above in this call.
        return callButtonPaint!!
    }

    /**
     * Same color, style and 2dp stroke as the call button paint, but kept as a separate object so
     * that changing one does not affect the other.
     */
    private fun initCallButtonOutlinePaint() : Paint {
        callButtonOutlinePaint = Paint()
        callButtonOutlinePaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.contact_info_call_button_color)
        callButtonOutlinePaint?.style = Paint.Style.STROKE
        callButtonOutlinePaint?.strokeWidth = 2f.dpToPxFloat()
        return callButtonOutlinePaint!!
    }

    private fun initLinkLinePaint() {
        linkLinePaint = Paint()
        linkLinePaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_item_line_color)
        // Stroke width of 1 is in raw pixels, not dp, so the line stays one pixel thick on every
        // screen density.
        linkLinePaint?.strokeWidth = 1f
    }

    private fun initSubTextBoldPaint() {
        subTextBoldPaint = TextPaint()
        subTextBoldPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_sub_text_color)
        subTextBoldPaint?.textSize = 14f.dpToPxFloat()
        subTextBoldPaint?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initTabIconPaint() {
        tabIconPaint = TextPaint()
        tabIconPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.tab_icon_active_color)
        tabIconPaint?.textSize = 14f.dpToPxFloat()
    }

    private fun initContactNamePaint() {
        contactNamePaint = TextPaint()
        // Take size, color and typeface from a view styled with the contact name appearance
        val textView = TextView(MainApplication.getMainContext())
        // The paint copies the size, color and typeface the view ends up with after the style is
        // applied, so editing ContactNameSemiBold changes this paint too, but only for paints
        // built after the change. The throwaway view is built on the first call only.
        TextViewCompat.setTextAppearance(textView, R.style.ContactNameSemiBold)
        // TextView.textSize is already in pixels, so no dpToPx conversion is applied here, unlike
        // the other paints.
        contactNamePaint?.textSize = textView.textSize
        // currentTextColor is the color for the view's default state only; any state-dependent
        // colors in the style are dropped.
        contactNamePaint?.color = textView.currentTextColor
        contactNamePaint?.typeface = textView.typeface
    }

    private fun initTitlePaint30() {
        titlePaint30 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint30?.textSize = 30f.dpToPxFloat()
        titlePaint30?.color = accentColor
    }

    private fun initTitlePaint26() {
        titlePaint26 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint26?.textSize = 26f.dpToPxFloat()
        titlePaint26?.color = accentColor
    }

    private fun initTitlePaint24() {
        titlePaint24 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint24?.textSize = 24f.dpToPxFloat()
        titlePaint24?.color = accentColor
    }

    private fun initTitlePaint20() {
        titlePaint20 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint20?.textSize = 20f.dpToPxFloat()
        titlePaint20?.color = accentColor
    }

    private fun initSmallBoldPaint() {
        smallBoldPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        smallBoldPaint?.textSize = 10f.dpToPxFloat()
        smallBoldPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
        smallBoldPaint?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initBlackMediumPaint() {
        blackMediumPaint = TextPaint()
        blackMediumPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black)
        // Typeface.create falls back to the default family when no family with this name is found,
        // so the text may not show up in a medium weight.
        blackMediumPaint?.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
        blackMediumPaint?.textSize = 12f.dpToPxFloat()
    }

    private fun initCallCancelPaint() {
        callCancelPaint = Paint()
        // A plain Paint, not a TextPaint, so it has no linkColor or other TextPaint fields even
        // though it is given a text size.
        callCancelPaint?.textSize = 12f.dpToPxFloat()
        callCancelPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white_calling_and_cancel)
    }

    private fun initSmallWhitePaint() {
        whiteTextPaint12 = TextPaint()
        whiteTextPaint12?.textSize = 12f.dpToPxFloat()
        whiteTextPaint12?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
    }

    private fun initContactInfoPaint() {
        contactInfoPaint = TextPaint()
        contactInfoPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.contact_info_call_button_color)
        contactInfoPaint?.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
        contactInfoPaint?.textSize = 12f.dpToPxFloat()
    }

    private fun initLinkPaint16() {
        linkPaint16 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        linkPaint16?.textSize = 16f.dpToPxFloat()
        linkPaint16?.color = accentColor
        // linkColor is read by link spans that draw with this paint; the plain text still uses the
        // accent color.
        linkPaint16?.linkColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_color)
    }

    private fun initSubscriptionPaint() {
        subscriptionPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        subscriptionPaint?.textSize = 14f.dpToPxFloat()
        subscriptionPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.my_subscription_text_color)
    }

    private fun initHeaderPaint16() {
        headerPaint16 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        headerPaint16?.textSize = 16f.dpToPxFloat()
        headerPaint16?.color = accentColor
    }

    private fun initHeaderPaint28() {
        headerPaint28 = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // The only paint here that converts with the float form of dpToPx, so fractional dp sizes
        // would keep their fraction.
        headerPaint28?.textSize = 28f.dpToPxFloat()
        headerPaint28?.color = accentColor
    }

    private fun initLinkTextPaint() {
        linkTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        linkTextPaint?.textSize = 16f.dpToPxFloat()
        linkTextPaint?.linkColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_color)
        linkTextPaint?.color = accentColor
    }

    private fun initBoldTextPaint() {
        boldTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        boldTextPaint?.textSize = 14f.dpToPxFloat()
        boldTextPaint?.color = accentColor
        // Typeface.create with BOLD picks a bold face of the default family; DEFAULT_BOLD, used by
        // the other bold paints, is the already-made bold default.
        boldTextPaint?.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun initWhiteBoldPaint18() {
        whiteBoldPaint18 = TextPaint()
        whiteBoldPaint18?.textSize = 18f.dpToPxFloat()
        whiteBoldPaint18?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
        whiteBoldPaint18?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initUrlTextPaint() {
        urlTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        urlTextPaint?.textSize = 12f.dpToPxFloat()
        urlTextPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_url_text_color)
    }

    /**
     * Each getter follows the same rule: build on the first call, then return the cached paint.
     * The forced unwrap relies on the init function always assigning its field.
     */
    fun getCallTamePaint(): TextPaint {
        if (callTamePaint == null) {
            initCallTamePaint()
        }
        return callTamePaint!!
    }

    fun getBoldTextPaint(): TextPaint {
        if (boldTextPaint == null) {
            initBoldTextPaint()
        }
        return boldTextPaint!!
    }

    fun getWhiteBoldPaint18(): TextPaint {
        if (whiteBoldPaint18 == null) {
            initWhiteBoldPaint18()
        }
        return whiteBoldPaint18!!
    }

    fun getUrlTextPaint(): TextPaint {
        if (urlTextPaint == null) {
            initUrlTextPaint()
        }
        return urlTextPaint!!
    }

    fun getSubTextPaint(): TextPaint {
        if (subTextPaint == null) {
            initSubTextPaint()
        }
        return subTextPaint!!
    }

    fun getWhiteTextPaint19(): TextPaint {
        if (whiteTextPaint19 == null) {
            initWhiteTextPaint19()
        }
        return whiteTextPaint19!!
    }

    fun getWhiteTextPaint14(): TextPaint {
        if (whiteTextPaint14 == null) {
            initWhiteTextPaint14()
        }
        return whiteTextPaint14!!
    }

    fun getTextPaint14(): TextPaint {
        if (textPaint14 == null) {
            initTextPaint14()
        }
        return textPaint14!!
    }

    fun getBodyPaint16(): TextPaint {
        if (bodyPaint16 == null) {
            initBodyPaint16()
        }
        return bodyPaint16!!
    }

    fun getDividerPaint(): Paint {
        if (dividerPaint == null) {
            initDividerPaint()
        }
        return dividerPaint!!
    }

    fun getLinkLinePaint(): Paint {
        if (linkLinePaint == null) {
            initLinkLinePaint()
        }
        return linkLinePaint!!
    }

    fun getSubTextBoldPaint(): TextPaint {
        if (subTextBoldPaint == null) {
            initSubTextBoldPaint()
        }
        return subTextBoldPaint!!
    }

    fun getTabIconPaint(): TextPaint {
        if (tabIconPaint == null) {
            initTabIconPaint()
        }
        return tabIconPaint!!
    }

    fun getContactNamePaint(): TextPaint {
        if (contactNamePaint == null) {
            initContactNamePaint()
        }
        return contactNamePaint!!
    }

    fun getBlackMediumPaint(): TextPaint {
        if (blackMediumPaint == null) {
            initBlackMediumPaint()
        }
        return blackMediumPaint!!
    }

    fun getCallButtonPaint(): Paint {
        if (callButtonPaint == null) {
            initCallButtonPaint()
        }
        return callButtonPaint!!
    }

    fun getCallButtonOutlinePaint(): Paint {
        if (callButtonOutlinePaint == null) {
            initCallButtonOutlinePaint()
        }
        return callButtonOutlinePaint!!
    }

    fun getContactInfoPaint(): TextPaint {
        if (contactInfoPaint == null) {
            initContactInfoPaint()
        }
        return contactInfoPaint!!
    }

    fun getTitlePaint30(): TextPaint {
        if (titlePaint30 == null) initTitlePaint30()
        return titlePaint30!!
    }

    fun getTitlePaint26(): TextPaint {
        if (titlePaint26 == null) initTitlePaint26()
        return titlePaint26!!
    }

    fun getTitlePaint24(): TextPaint {
        if (titlePaint24 == null) initTitlePaint24()
        return titlePaint24!!
    }

    fun getTitlePaint20(): TextPaint {
        if (titlePaint20 == null) initTitlePaint20()
        return titlePaint20!!
    }

    fun getSmallBoldPaint(): TextPaint {
        if (smallBoldPaint == null) initSmallBoldPaint()
        return smallBoldPaint!!
    }

    fun getCallCancelPaint(): Paint {
        if (callCancelPaint == null) {
            initCallCancelPaint()
        }
        return callCancelPaint!!
    }

    /**
     * Backed by whiteTextPaint12, the 12dp white paint; the getter name and the field name differ.
     */
    fun getSmallWhitePaint(): TextPaint {
        if (whiteTextPaint12 == null) {
            initSmallWhitePaint()
        }
        return whiteTextPaint12!!
    }

    fun getLinkPaint16(): TextPaint {
        if (linkPaint16 == null) {
            initLinkPaint16()
        }
        return linkPaint16!!
    }

    fun getSubscriptionPaint(): TextPaint {
        if (subscriptionPaint == null) {
            initSubscriptionPaint()
        }
        return subscriptionPaint!!
    }

    fun getHeaderPaint16(): TextPaint {
        if (headerPaint16 == null) {
            initHeaderPaint16()
        }
        return headerPaint16!!
    }

    fun getHeaderPaint28(): TextPaint {
        if (headerPaint28 == null) {
            initHeaderPaint28()
        }
        return headerPaint28!!
    }

    fun getLinkTextPaint(): TextPaint {
        if (linkTextPaint == null) initLinkTextPaint()
        return linkTextPaint!!
    }
}
