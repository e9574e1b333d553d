/*
 * Lazily builds and caches the Paint and TextPaint objects used for drawing, each with a fixed
 * text size, colour from app resources and sometimes a typeface or style. Each public get method
 * checks its nullable cache field and calls the matching private init method on first use. After
 * that it returns the same object, so every caller shares one paint, and a change made by one
 * caller is seen by all. The read-only properties near the top only forward to those get methods.
 * The object reads a resource colour while it is being constructed, so
 * MainApplication.getMainContext() must already return a usable context the first time
 * PaintManager is touched.
 */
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
 * A Kotlin object, so one instance exists per class loader; all cache fields below live on it.
 */
object PaintManager {
    /** The paints under the names their callers use (PaintManager.instance.x). */
    @JvmField
    val instance: PaintManager = this

    @JvmStatic
    fun getInstance(): PaintManager = this

    @get:JvmName("boldTextPaintValue") val boldTextPaint: TextPaint get() = getBoldTextPaint()
    @get:JvmName("whiteBoldPaint18Value") val whiteBoldPaint18: TextPaint get() = getWhiteBoldPaint18()
    @get:JvmName("urlTextPaintValue") val urlTextPaint: TextPaint get() = getUrlTextPaint()
    @get:JvmName("whiteTextPaint19Value") val whiteTextPaint19: TextPaint get() = getWhiteTextPaint19()
    @get:JvmName("whiteTextPaint14Value") val whiteTextPaint14: TextPaint get() = getWhiteTextPaint14()
    @get:JvmName("textPaint14Value") val textPaint14: TextPaint get() = getTextPaint14()
    @get:JvmName("bodyPaint16Value") val bodyPaint16: TextPaint get() = getBodyPaint16()
    @get:JvmName("linkLinePaintValue") val linkLinePaint: Paint get() = getLinkLinePaint()
    @get:JvmName("tabIconPaintValue") val tabIconPaint: TextPaint get() = getTabIconPaint()
    @get:JvmName("blackMediumPaintValue") val blackMediumPaint: TextPaint get() = getBlackMediumPaint()
    @get:JvmName("contactInfoPaintValue") val contactInfoPaint: TextPaint get() = getContactInfoPaint()
    @get:JvmName("titlePaint30Value") val titlePaint30: TextPaint get() = getTitlePaint30()
    @get:JvmName("titlePaint26Value") val titlePaint26: TextPaint get() = getTitlePaint26()
    @get:JvmName("titlePaint24Value") val titlePaint24: TextPaint get() = getTitlePaint24()
    @get:JvmName("titlePaint20Value") val titlePaint20: TextPaint get() = getTitlePaint20()
    @get:JvmName("smallBoldPaintValue") val smallBoldPaint: TextPaint get() = getSmallBoldPaint()
    @get:JvmName("linkPaint16Value") val linkPaint16: TextPaint get() = getLinkPaint16()
    @get:JvmName("subscriptionPaintValue") val subscriptionPaint: TextPaint get() = getSubscriptionPaint()
    @get:JvmName("headerPaint16Value") val headerPaint16: TextPaint get() = getHeaderPaint16()
    @get:JvmName("headerPaint28Value") val headerPaint28: TextPaint get() = getHeaderPaint28()
    @get:JvmName("linkTextPaintValue") val linkTextPaint: TextPaint get() = getLinkTextPaint()

    /**
     * Every cache field starts as null and is filled by its init method on first request; nothing
     * in this object sets one back to null, so a paint is not rebuilt once created.
     */
    private var textPaint14Cache: TextPaint? = null
    private var bodyPaint16Cache: TextPaint? = null
    private var dividerPaint: Paint? = null
    private var linkLinePaintCache: Paint? = null
    private var callButtonPaint: Paint? = null
    private var callButtonOutlinePaint: Paint? = null
    private var contactNamePaint: TextPaint? = null
    private var whiteTextPaint19Cache: TextPaint? = null
    private var whiteTextPaint14Cache: TextPaint? = null
    private var whiteTextPaint12: TextPaint? = null
    private var whiteBoldPaint18Cache: TextPaint? = null
    private var subTextPaint: TextPaint? = null
    private var subTextBoldPaint: TextPaint? = null
    private var tabIconPaintCache: TextPaint? = null
    private var callTamePaint: TextPaint? = null
    private var contactInfoPaintCache: TextPaint? = null
    private var linkPaint16Cache: TextPaint? = null
    private var headerPaint16Cache: TextPaint? = null
    private var headerPaint28Cache: TextPaint? = null
    private var subscriptionPaintCache: TextPaint? = null
    private var blackMediumPaintCache: TextPaint? = null
    private var callCancelPaint: Paint? = null
    /**
     * Evaluated once when the object is initialised, not on each use. All paints that use it share
     * the colour resolved at that moment.
     */
    private val accentColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.conversation_messages_text_color)
    private var linkTextPaintCache: TextPaint? = null
    private var boldTextPaintCache: TextPaint? = null

    private var titlePaint30Cache: TextPaint? = null
    private var titlePaint26Cache: TextPaint? = null
    private var titlePaint24Cache: TextPaint? = null
    private var titlePaint20Cache: TextPaint? = null

    private var smallBoldPaintCache: TextPaint? = null
    private var urlTextPaintCache: TextPaint? = null

    private fun initSubTextPaint() {
        // Built without Paint.ANTI_ALIAS_FLAG, unlike the paints created with
        // TextPaint(Paint.ANTI_ALIAS_FLAG) below, so text drawn with it is not anti-aliased unless
        // a caller turns the flag on.
        subTextPaint = TextPaint()
        // Paint.textSize is in pixels, so the dp value is converted with dpToPxFloat before it is
        // assigned; the same applies to every size set in this object.
        subTextPaint?.textSize = 14f.dpToPxFloat()
        subTextPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_sub_text_color)
    }

    private fun initCallTamePaint() {
        callTamePaint = TextPaint()
        callTamePaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.call_tame_txt)
        callTamePaint?.textSize = 14f.dpToPxFloat()
        // Typeface.DEFAULT_BOLD gives the bold variant of the default font, used here for the 14
        // dp text.
        callTamePaint?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initWhiteTextPaint19() {
        whiteTextPaint19Cache = TextPaint()
        whiteTextPaint19Cache?.textSize = 19f.dpToPxFloat()
        whiteTextPaint19Cache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
    }

    private fun initWhiteTextPaint14() {
        whiteTextPaint14Cache = TextPaint()
        whiteTextPaint14Cache?.textSize = 14f.dpToPxFloat()
        whiteTextPaint14Cache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
    }

    private fun initTextPaint14() {
        // Passing ANTI_ALIAS_FLAG to the constructor sets anti-aliasing at creation, so the flag
        // needs no separate setter call.
        textPaint14Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint14Cache?.textSize = 14f.dpToPxFloat()
        textPaint14Cache?.color = accentColor
    }

    private fun initBodyPaint16() {
        bodyPaint16Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        bodyPaint16Cache?.textSize = 16f.dpToPxFloat()
        bodyPaint16Cache?.color = accentColor
    }

    /**
     * Only the colour is set. Style and stroke width keep the Paint defaults, so this paint suits
     * filled shapes such as divider rectangles.
     */
    private fun initDividerPaint() {
        dividerPaint = Paint()
        dividerPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.divider_color)
    }

    /**
     * Stores the new paint in callButtonPaint and also returns it; getCallButtonPaint ignores the
     * return value and reads the field instead.
     */
    private fun initCallButtonPaint() : Paint {
        callButtonPaint = Paint()
        callButtonPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.contact_info_call_button_color)
        // STROKE makes shapes drawn with this paint outlines only, with a width of 2 dp converted
        // to pixels on the next line.
        callButtonPaint?.style = Paint.Style.STROKE
        callButtonPaint?.strokeWidth = 2f.dpToPxFloat()
        return callButtonPaint!!
    }

    /**
     * Same colour, style and width as callButtonPaint but a separate object, so changing one of
     * them at draw time leaves the other unchanged.
     */
    private fun initCallButtonOutlinePaint() : Paint {
        callButtonOutlinePaint = Paint()
        callButtonOutlinePaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.contact_info_call_button_color)
        callButtonOutlinePaint?.style = Paint.Style.STROKE
        callButtonOutlinePaint?.strokeWidth = 2f.dpToPxFloat()
        return callButtonOutlinePaint!!
    }

    private fun initLinkLinePaint() {
        linkLinePaintCache = Paint()
        linkLinePaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_item_line_color)
        // strokeWidth is in pixels and is not passed through dpToPxFloat, so the line stays one
        // physical pixel thick whatever the screen density.
        linkLinePaintCache?.strokeWidth = 1f
    }

    private fun initSubTextBoldPaint() {
        subTextBoldPaint = TextPaint()
        subTextBoldPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black_sub_text_color)
        subTextBoldPaint?.textSize = 14f.dpToPxFloat()
        subTextBoldPaint?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initTabIconPaint() {
        tabIconPaintCache = TextPaint()
        tabIconPaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.tab_icon_active_color)
        tabIconPaintCache?.textSize = 14f.dpToPxFloat()
    }

    private fun initContactNamePaint() {
        contactNamePaint = TextPaint()
        // Take size, color and typeface from a view styled with the contact name appearance
        val textView = TextView(MainApplication.getMainContext())
        // TextViewCompat applies the text appearance on all API levels, after which textSize,
        // currentTextColor and typeface hold the resolved style values.
        TextViewCompat.setTextAppearance(textView, R.style.ContactNameSemiBold)
        // TextView.textSize already returns pixels, so, unlike the other paints, no dp conversion
        // is applied here.
        contactNamePaint?.textSize = textView.textSize
        contactNamePaint?.color = textView.currentTextColor
        contactNamePaint?.typeface = textView.typeface
    }

    private fun initTitlePaint30() {
        // The four title paints differ only in size (30, 26, 24 and 20 dp); all use anti-aliasing
        // and accentColor.
        titlePaint30Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint30Cache?.textSize = 30f.dpToPxFloat()
        titlePaint30Cache?.color = accentColor
    }

    private fun initTitlePaint26() {
        titlePaint26Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint26Cache?.textSize = 26f.dpToPxFloat()
        titlePaint26Cache?.color = accentColor
    }

    private fun initTitlePaint24() {
        titlePaint24Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint24Cache?.textSize = 24f.dpToPxFloat()
        titlePaint24Cache?.color = accentColor
    }

    private fun initTitlePaint20() {
        titlePaint20Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        titlePaint20Cache?.textSize = 20f.dpToPxFloat()
        titlePaint20Cache?.color = accentColor
    }

    private fun initSmallBoldPaint() {
        smallBoldPaintCache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        // At 10 dp this is the smallest size in the object. It pairs bold with white and is
        // usually drawn on a coloured background.
        smallBoldPaintCache?.textSize = 10f.dpToPxFloat()
        smallBoldPaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
        smallBoldPaintCache?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initBlackMediumPaint() {
        blackMediumPaintCache = TextPaint()
        blackMediumPaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black)
        // Typeface.create looks the font up by family name and returns a typeface with NORMAL
        // style; contactInfoPaint is built the same way.
        blackMediumPaintCache?.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
        blackMediumPaintCache?.textSize = 12f.dpToPxFloat()
    }

    private fun initCallCancelPaint() {
        callCancelPaint = Paint()
        // A plain Paint rather than a TextPaint, yet it still carries a text size and colour,
        // because Paint itself supports text drawing.
        callCancelPaint?.textSize = 12f.dpToPxFloat()
        callCancelPaint?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white_calling_and_cancel)
    }

    private fun initSmallWhitePaint() {
        // Fills the whiteTextPaint12 field, which getSmallWhitePaint returns; no property forwards
        // to it.
        whiteTextPaint12 = TextPaint()
        whiteTextPaint12?.textSize = 12f.dpToPxFloat()
        whiteTextPaint12?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
    }

    private fun initContactInfoPaint() {
        contactInfoPaintCache = TextPaint()
        contactInfoPaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.contact_info_call_button_color)
        contactInfoPaintCache?.typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
        contactInfoPaintCache?.textSize = 12f.dpToPxFloat()
    }

    private fun initLinkPaint16() {
        linkPaint16Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        linkPaint16Cache?.textSize = 16f.dpToPxFloat()
        linkPaint16Cache?.color = accentColor
        // TextPaint.linkColor is the colour that ClickableSpan and URLSpan copy into the paint
        // when they draw. Plain text therefore uses accentColor, while link spans use link_color.
        linkPaint16Cache?.linkColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_color)
    }

    private fun initSubscriptionPaint() {
        subscriptionPaintCache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        subscriptionPaintCache?.textSize = 14f.dpToPxFloat()
        subscriptionPaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.my_subscription_text_color)
    }

    private fun initHeaderPaint16() {
        headerPaint16Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        headerPaint16Cache?.textSize = 16f.dpToPxFloat()
        headerPaint16Cache?.color = accentColor
    }

    private fun initHeaderPaint28() {
        headerPaint28Cache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        headerPaint28Cache?.textSize = 28f.dpToPxFloat()
        headerPaint28Cache?.color = accentColor
    }

    private fun initLinkTextPaint() {
        linkTextPaintCache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        linkTextPaintCache?.textSize = 16f.dpToPxFloat()
        // The same settings as linkPaint16 (16 dp, accentColor text, link_color links), but a
        // separate instance, so changes to one do not reach the other.
        linkTextPaintCache?.linkColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_color)
        linkTextPaintCache?.color = accentColor
    }

    private fun initBoldTextPaint() {
        boldTextPaintCache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        boldTextPaintCache?.textSize = 14f.dpToPxFloat()
        boldTextPaintCache?.color = accentColor
        // Typeface.create(Typeface.DEFAULT, Typeface.BOLD) derives a bold face from the default
        // family. This is the same kind of result as the Typeface.DEFAULT_BOLD constant used
        // elsewhere.
        boldTextPaintCache?.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    private fun initWhiteBoldPaint18() {
        whiteBoldPaint18Cache = TextPaint()
        whiteBoldPaint18Cache?.textSize = 18f.dpToPxFloat()
        whiteBoldPaint18Cache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_white)
        // White, 18 dp and bold, built without anti-aliasing, like the other white paints created
        // with the no-argument constructor.
        whiteBoldPaint18Cache?.typeface = Typeface.DEFAULT_BOLD
    }

    private fun initUrlTextPaint() {
        // Uses anti-aliasing and the 12 dp size of the other small paints, with its own
        // link_url_text_color resource.
        urlTextPaintCache = TextPaint(Paint.ANTI_ALIAS_FLAG)
        urlTextPaintCache?.textSize = 12f.dpToPxFloat()
        urlTextPaintCache?.color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.link_url_text_color)
    }

    /**
     * The pattern every getter follows: if the cache field is null, run the init method, which
     * assigns the field before it returns; then return the field with !!. The caller receives the
     * shared cached object, not a copy.
     */
    fun getCallTamePaint(): TextPaint {
        if (callTamePaint == null) {
            initCallTamePaint()
        }
        return callTamePaint!!
    }

    /**
     * Backs the boldTextPaint property. A first call through either path builds the paint, and
     * later calls return the same object.
     */
    fun getBoldTextPaint(): TextPaint {
        if (boldTextPaintCache == null) {
            initBoldTextPaint()
        }
        return boldTextPaintCache!!
    }

    fun getWhiteBoldPaint18(): TextPaint {
        if (whiteBoldPaint18Cache == null) {
            initWhiteBoldPaint18()
        }
        return whiteBoldPaint18Cache!!
    }

    fun getUrlTextPaint(): TextPaint {
        if (urlTextPaintCache == null) {
            initUrlTextPaint()
        }
        return urlTextPaintCache!!
    }

    fun getSubTextPaint(): TextPaint {
        if (subTextPaint == null) {
            initSubTextPaint()
        }
        return subTextPaint!!
    }

    fun getWhiteTextPaint19(): TextPaint {
        if (whiteTextPaint19Cache == null) {
            initWhiteTextPaint19()
        }
        return whiteTextPaint19Cache!!
    }

    fun getWhiteTextPaint14(): TextPaint {
        if (whiteTextPaint14Cache == null) {
            initWhiteTextPaint14()
        }
        return whiteTextPaint14Cache!!
    }

    fun getTextPaint14(): TextPaint {
        if (textPaint14Cache == null) {
            initTextPaint14()
        }
        return textPaint14Cache!!
    }

    fun getBodyPaint16(): TextPaint {
        if (bodyPaint16Cache == null) {
            initBodyPaint16()
        }
        return bodyPaint16Cache!!
    }

    /**
     * Returns a plain Paint with only its colour set. Callers that need stroke settings must apply
     * them themselves, and that change then affects every other user of this paint.
     */
    fun getDividerPaint(): Paint {
        if (dividerPaint == null) {
            initDividerPaint()
        }
        return dividerPaint!!
    }

    fun getLinkLinePaint(): Paint {
        if (linkLinePaintCache == null) {
            initLinkLinePaint()
        }
        return linkLinePaintCache!!
    }

    fun getSubTextBoldPaint(): TextPaint {
        if (subTextBoldPaint == null) {
            initSubTextBoldPaint()
        }
        return subTextBoldPaint!!
    }

    fun getTabIconPaint(): TextPaint {
        if (tabIconPaintCache == null) {
            initTabIconPaint()
        }
        return tabIconPaintCache!!
    }

    /**
     * The first call creates a TextView and resolves a style, which costs more than the other init
     * methods; later calls return the cached paint straight away.
     */
    fun getContactNamePaint(): TextPaint {
        if (contactNamePaint == null) {
            initContactNamePaint()
        }
        return contactNamePaint!!
    }

    fun getBlackMediumPaint(): TextPaint {
        if (blackMediumPaintCache == null) {
            initBlackMediumPaint()
        }
        return blackMediumPaintCache!!
    }

    /**
     * initCallButtonPaint's return value is discarded; the field it assigns is what this getter
     * returns.
     */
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
        if (contactInfoPaintCache == null) {
            initContactInfoPaint()
        }
        return contactInfoPaintCache!!
    }

    /**
     * A one-line form of the same check-then-init pattern as the getters above; the behaviour is
     * the same.
     */
    fun getTitlePaint30(): TextPaint {
        if (titlePaint30Cache == null) initTitlePaint30()
        return titlePaint30Cache!!
    }

    fun getTitlePaint26(): TextPaint {
        if (titlePaint26Cache == null) initTitlePaint26()
        return titlePaint26Cache!!
    }

    fun getTitlePaint24(): TextPaint {
        if (titlePaint24Cache == null) initTitlePaint24()
        return titlePaint24Cache!!
    }

    fun getTitlePaint20(): TextPaint {
        if (titlePaint20Cache == null) initTitlePaint20()
        return titlePaint20Cache!!
    }

    fun getSmallBoldPaint(): TextPaint {
        if (smallBoldPaintCache == null) initSmallBoldPaint()
        return smallBoldPaintCache!!
    }

    /**
     * Returns a Paint, not a TextPaint, so callers cannot use TextPaint-only fields such as
     * linkColor on it.
     */
    fun getCallCancelPaint(): Paint {
        if (callCancelPaint == null) {
            initCallCancelPaint()
        }
        return callCancelPaint!!
    }

    /**
     * The name differs from its field: this getter lazily fills and returns whiteTextPaint12.
     */
    fun getSmallWhitePaint(): TextPaint {
        if (whiteTextPaint12 == null) {
            initSmallWhitePaint()
        }
        return whiteTextPaint12!!
    }

    fun getLinkPaint16(): TextPaint {
        if (linkPaint16Cache == null) {
            initLinkPaint16()
        }
        return linkPaint16Cache!!
    }

    fun getSubscriptionPaint(): TextPaint {
        if (subscriptionPaintCache == null) {
            initSubscriptionPaint()
        }
        return subscriptionPaintCache!!
    }

    fun getHeaderPaint16(): TextPaint {
        if (headerPaint16Cache == null) {
            initHeaderPaint16()
        }
        return headerPaint16Cache!!
    }

    fun getHeaderPaint28(): TextPaint {
        if (headerPaint28Cache == null) {
            initHeaderPaint28()
        }
        return headerPaint28Cache!!
    }

    /**
     * Backs the linkTextPaint property; apart from being a separate instance, the result is set up
     * the same way as getLinkPaint16().
     */
    fun getLinkTextPaint(): TextPaint {
        if (linkTextPaintCache == null) initLinkTextPaint()
        return linkTextPaintCache!!
    }
}
