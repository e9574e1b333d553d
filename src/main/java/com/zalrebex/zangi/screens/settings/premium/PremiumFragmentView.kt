/*
 * Builds a premium-subscription screen in code as a scrolling view. The constructor puts one
 * RelativeLayout inside the ScrollView and fills it with rows: toolbar, logo, headline, body
 * texts, a learn-more line, a free-trial label, a monthly button and a terms/privacy line. The
 * rows appear top to bottom because each one has a RelativeLayout.BELOW rule naming the id of the
 * row above it; the order of addView calls does not set this. Taps on the monthly button and the
 * two legal links go to the nullable delegate, and nothing happens while it is null.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import com.zalrebex.zangi.utils.SimpleTextView

class PremiumFragmentView(context: Context) : ScrollView(context) {

    private val scrollContainer: RelativeLayout
    private lateinit var tvLearnMore: TextView
    private lateinit var tvTermsOfUsAndPrivacyPolicy: TextView
    private lateinit var tvFreeTrial: TextView
    private lateinit var tvMonthly: TextView
    /**
     * The only view field that is not private, so code outside this class can reach the toolbar;
     * createToolBar clears its title.
     */
    lateinit var toolBar:Toolbar
    private lateinit var appLogo: ImageView
    private lateinit var txt1: TextView
    private lateinit var txt2: TextView
    private lateinit var txt3: TextView
    /**
     * Read when a tap happens, not during construction, so setting it after the view is built
     * still works; if it is null, taps are ignored.
     */
    var delegate: PremiumDelegate? = null

    init {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setBackgroundResource(R.color.background_color)
        // A ScrollView takes a single direct child, so every row is added to this RelativeLayout
        // instead of to the ScrollView.
        scrollContainer = RelativeLayout(context)
        addView(scrollContainer)
        // Chain of BELOW rules: toolbar, app_logo, text_id, text2_id, text3_id, text4_id,
        // text4_c_id, text4_d_id, learn_more_button, tv_free_trial, tv_monthly, then the terms
        // line. To insert a row, point its rule at the row above it and retarget the BELOW rule of
        // the row that follows.
        createToolBar()
        createAppLogo()
        createText1()
        createText2()
        createText3()
        createAllTexts()
        createLearnMoreButton()
        createTvFreeTrial()
        createMonthly()
        createTermsOfUseAndPrivacyPolicy()
    }

    /**
     * Adds three icon-and-text rows with a 16 text size and 8 dp icon padding. The first uses
     * SimpleTextView with a bitmap from IconCache and its own property names, and the other two
     * are plain TextViews with the drawable resource, so matching values must be kept in step by
     * hand.
     */
    private fun createAllTexts() {
        val text4 = SimpleTextView(context)
        text4.id = R.id.text4_id
        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only this first row gets a top margin (16 dp); text4C and text4D have none, so the three
        // rows sit directly on top of each other.
        params.addRule(RelativeLayout.BELOW, R.id.text3_id)
        params.topMargin = dpToPx(16)
        params.leftMargin = dpToPx(18)
        params.rightMargin = dpToPx(18)
        text4.layoutParams = params
        text4.text = context?.getString(R.string.premium_page_txt_4)
        text4.textSize = 16
        text4.align = Layout.Alignment.ALIGN_NORMAL
        text4.isElipSizeEnd = false
        text4.leftBitmapPadding = dpToPx(8)
        text4.multiLine = true
        text4.textColor = ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black)
        val textIcon = IconCache.instance.premiumTextIconBitmap
        text4.setCompoundDrawablesWithIntrinsicBounds(textIcon, null)
        scrollContainer.addView(text4)


        val text4C = TextView(context)
        text4C.id = R.id.text4_c_id
        text4.let {
            // A new LayoutParams object is assigned here instead of editing the one already set on
            // text4, because editing that shared object would also move text4.
            params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.BELOW, R.id.text4_id)
            params.leftMargin = dpToPx(18)
            params.rightMargin = dpToPx(18)
            text4C.layoutParams = params
        }
        text4C.text = context?.getString(R.string.premium_page_txt_4_c)
        text4C.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        text4C.textSize = 16f
        text4C.setCompoundDrawablesWithIntrinsicBounds(R.drawable.premium_text_icon, 0, 0, 0)
        text4C.compoundDrawablePadding = dpToPx(8)
        scrollContainer.addView(text4C)

        val text4D = TextView(context)
        text4D.id = R.id.text4_d_id
        text4D.let {
            params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.BELOW, R.id.text4_c_id)
            params.leftMargin = dpToPx(18)
            params.rightMargin = dpToPx(18)
            text4D.layoutParams = params
        }
        text4D.text = context?.getString(R.string.premium_page_txt_4_d)
        text4D.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        text4D.textSize = 16f
        text4D.setCompoundDrawablesWithIntrinsicBounds(R.drawable.premium_text_icon, 0, 0, 0)
        text4D.compoundDrawablePadding = dpToPx(8)
        scrollContainer.addView(text4D)
    }

    /**
     * Builds a 296 × 44 dp button centered under the free-trial label, with a white label on the
     * reg_continue_btn_shape background.
     */
    private fun createMonthly() {
        tvMonthly = TextView(context)
        tvMonthly.id = R.id.tv_monthly
        var params = RelativeLayout.LayoutParams(dpToPx(296), dpToPx(44))
        params.addRule(RelativeLayout.BELOW, R.id.tv_free_trial)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tvMonthly.layoutParams = params
        tvMonthly.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        tvMonthly.setBackgroundResource(R.drawable.reg_continue_btn_shape)
        tvMonthly.text = context?.getString(R.string.monthly)
        tvMonthly.gravity = Gravity.CENTER
        tvMonthly.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A tap on the monthly button is forwarded to the delegate's onRestoreClick.
                delegate?.onRestoreClick()
            }
        })
        scrollContainer.addView(tvMonthly)
    }

    /**
     * Builds one centered TextView that holds two separate clickable regions, terms of use and
     * privacy policy, joined by a separator that cannot be clicked.
     */
    private fun createTermsOfUseAndPrivacyPolicy() {
        tvTermsOfUsAndPrivacyPolicy = TextView(context)
        var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(44))
        params.addRule(RelativeLayout.BELOW, R.id.tv_monthly)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tvTermsOfUsAndPrivacyPolicy.layoutParams = params
        val gravity = Gravity.CENTER
        tvTermsOfUsAndPrivacyPolicy.gravity = gravity
        tvTermsOfUsAndPrivacyPolicy.setTextColor(ContextCompat.getColor(context, R.color.in_premium_no_commitment_text_color))
        val termsOfUse = SpannableString(context?.getString(R.string.terms_of_use))
        val termsOfUseClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                delegate?.onTermsOfUseClick()
            }

            // super applies the paint's link color and underline, and the next line then removes
            // only the underline, so the link keeps the color set by setLinkTextColor below.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        // The span covers the whole terms string, so a tap anywhere on those words calls
        // onTermsOfUseClick.
        termsOfUse.setSpan(termsOfUseClickable, 0, termsOfUse.length, 0)

        val privacyPolicy = SpannableString(context?.getString(R.string.privacy_policy))
        val privacyPolicyClickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                delegate?.onPrivacyPolicyClick()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }

    privacyPolicy.setSpan(privacyPolicyClickable, 0, privacyPolicy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    // Example: with "Terms of Use" and "Privacy Policy", the builder holds "Terms of Use | Privacy
    // Policy". The first span covers 0–12 and the second covers 15–29, so a tap on " | " calls
    // neither callback.
    val texts = SpannableStringBuilder()
    texts.append(termsOfUse)
    texts.append(" | ")
    texts.append(privacyPolicy)
    tvTermsOfUsAndPrivacyPolicy.text = texts
    // ClickableSpan.onClick runs only when the TextView uses LinkMovementMethod; without this
    // line, taps on either link do nothing.
    tvTermsOfUsAndPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
    tvTermsOfUsAndPrivacyPolicy.setLinkTextColor(ContextCompat.getColor(context, R.color.in_premium_no_commitment_text_color))
    // Sets the color painted behind a link while it is pressed.
    tvTermsOfUsAndPrivacyPolicy.highlightColor = ContextCompat.getColor(context, R.color.color_black_transparent)
    scrollContainer.addView(tvTermsOfUsAndPrivacyPolicy)
}

    /**
     * Builds the headline below the logo at text size 26, with 18 dp side margins and 16 dp above.
     */
    private fun createText1() {
        txt1 = TextView(context)
        txt1.id = R.id.text_id
        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, R.id.app_logo)
        params.topMargin = dpToPx(16)
        params.leftMargin = dpToPx(18)
        params.rightMargin = dpToPx(18)
        txt1.layoutParams = params
        txt1.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        txt1.textSize = 26f
        val text = SpannableString(context?.getString(R.string.fatest_and_more_secure))
        // Bold is applied as a span over the full string, not through setTypeface, so it lives in
        // the text itself.
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val sb = SpannableStringBuilder()
        sb.append(text)
        txt1.text = sb
        scrollContainer.addView(txt1)
    }

    private fun createText2() {
        txt2 = TextView(context)
        txt2.id = R.id.text2_id
        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, R.id.text_id)
        params.topMargin = dpToPx(16)
        params.leftMargin = dpToPx(18)
        params.rightMargin = dpToPx(18)
        txt2.layoutParams = params
        txt2.text = context?.getString(R.string.Be_able_to_send_original_quality)
        txt2.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        txt2.textSize = 16f
        scrollContainer.addView(txt2)
    }

    /**
     * Builds a body paragraph under txt2 with an 18 dp top margin, 2 dp more than the rows around
     * it.
     */
    private fun createText3() {
        txt3 = TextView(context)
        txt3.id = R.id.text3_id
        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, R.id.text2_id)
        params.topMargin = dpToPx(18)
        params.leftMargin = dpToPx(18)
        params.rightMargin = dpToPx(18)
        txt3.layoutParams = params
        txt3.text = context?.getString(R.string.premium_page_txt_3)
        txt3.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        txt3.textSize = 16f
        scrollContainer.addView(txt3)
    }

    /**
     * The toolbar sits inside the scrolling container, so it scrolls off the screen with the
     * content and does not stay pinned.
     */
    private fun createToolBar(){
        toolBar = Toolbar(context)
        toolBar.id = R.id.toolbar
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBar.layoutParams = params
        toolBar.setBackgroundResource(R.color.background_color)
        toolBar.title = ""
        scrollContainer.addView(toolBar)
    }

    /**
     * Builds a full-width line with centered, underlined text, 32 dp below the last icon row.
     */
    private fun createLearnMoreButton() {
        tvLearnMore = TextView(context)
        tvLearnMore.id = R.id.learn_more_button
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.BELOW, R.id.text4_d_id)
        params.topMargin = dpToPx(32)
        tvLearnMore.layoutParams = params
        tvLearnMore.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.color_black))
        tvLearnMore.gravity = Gravity.CENTER
        val learnMoreText = SpannableString(context?.getString(R.string.learn_more_button))
        learnMoreText.setSpan(UnderlineSpan(), 0, learnMoreText.length, 0)
        tvLearnMore.text = learnMoreText
        // Setting any listener makes the view clickable, so it shows press feedback even though
        // the tap does nothing.
        tvLearnMore.setOnClickListener(EmptyClickListener)
        scrollContainer.addView(tvLearnMore)
    }

    /**
     * Builds a plain 296 × 44 dp label centered under the learn-more line; it has no click
     * listener.
     */
    private fun createTvFreeTrial() {
        tvFreeTrial = TextView(context)
        tvFreeTrial.id = R.id.tv_free_trial
        var params = RelativeLayout.LayoutParams(dpToPx(296), dpToPx(44))
        params.addRule(RelativeLayout.BELOW, R.id.learn_more_button)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.topMargin = dpToPx(12)
        tvFreeTrial.layoutParams = params
        tvFreeTrial.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvFreeTrial.textSize = 14f
        tvFreeTrial.gravity = Gravity.CENTER
        tvFreeTrial.text = context?.getString(R.string.free_trial)
        scrollContainer.addView(tvFreeTrial)
    }

    /**
     * Builds the logo centered under the toolbar, using a drawable taken from IconCache.
     */
    private fun createAppLogo() {
        appLogo = ImageView(context)
        appLogo.id = R.id.app_logo
        var params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        params.addRule(RelativeLayout.BELOW, R.id.toolbar)
        appLogo.layoutParams = params
        appLogo.setImageDrawable(IconCache.instance.appLogoDrawable)
        scrollContainer.addView(appLogo)
    }

    // The "learn more" text is clickable but has no action
    private object EmptyClickListener : View.OnClickListener {
            override fun onClick(v: View?) {

            }

        }
}
