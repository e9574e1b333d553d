/*
 * Builds a registration screen in code: a ScrollView wraps one RelativeLayout that holds a
 * toolbar, a title, a country picker row and an input field. The phone variant also gets a
 * country-code field and a link for switching to email. The screen type given to the constructor
 * picks the texts and input types, and decides which of these optional rows are created. Rows are
 * stacked vertically with RelativeLayout BELOW rules that point at sibling resource ids, so each
 * widget gets its id when it is built. Taps on the country row and on the email link go to the
 * delegate, and when no delegate is set they do nothing.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.UIUtils

/**
 * The view can only be built through the two-argument constructor below, because the screen type
 * is required and cannot come from XML attributes.
 */
@SuppressLint("ViewConstructor")
class EnterEmailScreenView : ScrollView {

    /**
     * This may stay null, and then the click listeners set below fall through without any effect.
     */
    var delegate: EnterEmailPresenter? = null
    private lateinit var screenContainer: RelativeLayout
    lateinit var tvCountry: TextView
    /**
     * This is the shared height for the country row, the code field, the input field and the email
     * link.
     */
    private val WIGET_HEIGHT = dpToPx(50)
    /**
     * The phone input's left margin adds this width so that the input begins to the right of the
     * code field: 18dp + 75dp = 93dp.
     */
    private val countryCodeWith = dpToPx(75)
    lateinit var countryCode: EditText
    private lateinit var title: TextView
    lateinit var tollBar:Toolbar
    // Falls back to 56dp when the action bar height can't be resolved
    private var toolBarHeight = if (context != null) {
        // The initializer runs after super(context) has stored the context and before the
        // constructor body, so createToolBar already sees the final height.
        val height = UIUtils.getActionBarHeight(context)
        if (height != 0) height else dpToPx(56)
    } else dpToPx(56)
    lateinit var etText: EditText
    private lateinit var tvUseEmailAddress: TextView
    /**
     * This must be assigned before createScreenContainer runs, because every builder branches on
     * it.
     */
    val screenEnum: LoginActivity.LoginScreenType

    constructor(context: Context?, screenEnum: LoginActivity.LoginScreenType):super(context) {
        this.screenEnum = screenEnum
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The whole view tree is built here once. No method in this class rebuilds it later.
        createScreenContainer()
    }

    /**
     * Only called for the Phone screen. The field sits under the country row at the left edge,
     * sized 75dp by 50dp.
     */
    private fun createCountryCode() {
        countryCode = EditText(context)
        countryCode.id = R.id.country_code
        val layoutParams = RelativeLayout.LayoutParams(countryCodeWith, WIGET_HEIGHT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.country_name)
        layoutParams.leftMargin = dpToPx(18)
        countryCode.layoutParams = layoutParams
        countryCode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.plus_icon, 0, 0, 0)
        countryCode.maxLines = 1

        countryCode.minWidth = dpToPx(50)
        countryCode.inputType = InputType.TYPE_CLASS_NUMBER
        countryCode.hint = context?.resources?.getString(R.string.code)
        countryCode.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryCode.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        countryCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Keeps the theme's left padding, clears the top and right padding, and puts 10dp at the
        // bottom so the text sits above the underline.
        countryCode.setPadding(countryCode.paddingLeft, 0 ,0, dpToPx(10))
        screenContainer.addView(countryCode)
    }

    private fun createEtText() {
        val string: String
        val inputType: Int

        etText = EditText(context)
        etText.id = R.id.user_id

        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WIGET_HEIGHT)
        // This field and the country-code field are both anchored below the country row, so they
        // share one line and only their margins keep them apart.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.country_name)

        // Email uses 18dp margins on both sides. Phone shifts the left margin by the code field's
        // width so the two fields do not overlap.
        if (screenEnum == LoginActivity.LoginScreenType.Email) {
            layoutParams.rightMargin = dpToPx(18)
            inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            string = context.resources.getString(R.string.email)
            layoutParams.leftMargin = dpToPx(18)
        }else{
            string = context.resources.getString(R.string.enter_phone_number)
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutParams.leftMargin = dpToPx(18) + countryCodeWith
            layoutParams.rightMargin = dpToPx(18)
        }
        etText.layoutParams = layoutParams

        etText.ellipsize = TextUtils.TruncateAt.END
        etText.maxLines = 1
        etText.inputType = inputType
        etText.hint = string
        etText.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        etText.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        etText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        etText.setPadding(etText.paddingLeft, 0 ,0, dpToPx(10))
        screenContainer.addView(etText)
    }

    /**
     * The toolbar, title and country row are always created. The code field and the email link are
     * added only for Phone, and the input field is added in both cases.
     */
    private fun createScreenContainer() {
        screenContainer = RelativeLayout(context)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        screenContainer.layoutParams = layoutParams

        createToolBar()
        createTitle()
        createTvCountry()
        if(screenEnum == LoginActivity.LoginScreenType.Phone) {
            createCountryCode()
        }
        createEtText()
        if(screenEnum == LoginActivity.LoginScreenType.Phone) {
            createTvUseAmilAddress()
        }
        // The RelativeLayout is the ScrollView's single child, which is the one child a ScrollView
        // allows.
        this.addView(screenContainer)
    }

    private fun createTitle() {
        title = TextView(context)
        title.id = R.id.email_confirm
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Places the title under the toolbar, whose id is set in createToolBar.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar)
        layoutParams.topMargin = dpToPx(24)
        layoutParams.leftMargin = dpToPx(18)
        layoutParams.rightMargin = dpToPx(18)
        title.layoutParams = layoutParams


        title.text = if(screenEnum == LoginActivity.LoginScreenType.Email) {
            resources?.getString(R.string.confirm_email)
        }else {
            resources?.getString(R.string.confirm_country)
        }
        title.setTextColor(ContextCompat.getColor(context, R.color.registration_screen_sub_title_color))
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        screenContainer.addView(title)
    }

    private fun createToolBar() {
        tollBar = Toolbar(context)
        tollBar.id = R.id.toolbar
        // Uses the resolved action-bar height, or the 56dp fallback.
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolBarHeight)
        tollBar.layoutParams = layoutParams
        // The toolbar title follows the screen type: the email string for Email and the phone
        // string for every other type.
        tollBar.title = if(screenEnum == LoginActivity.LoginScreenType.Email) {
            this.context?.getString(R.string.your_email)
        }else {
            this.context?.getString(R.string.your_phone)
        }
        tollBar.setPopupTheme(R.style.AppTheme_PopupOverlay)
        tollBar.setBackgroundColor(ContextCompat.getColor(MainApplication.getAppContext(), R.color.app_main_color))
        tollBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        tollBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        screenContainer.addView(tollBar)
    }

    private fun createTvCountry() {
        val outValue:TypedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.editTextBackground, outValue, true)
        tvCountry = TextView(context)
        tvCountry.id = R.id.country_name
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WIGET_HEIGHT)
        // Chains the row below the title through the title's email_confirm id.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.email_confirm)
        layoutParams.topMargin = dpToPx(24)
        layoutParams.leftMargin = dpToPx(18)
        layoutParams.rightMargin = dpToPx(18)
        this.tvCountry.layoutParams = layoutParams
        // The bottom-line drawable makes the row look like an underlined input, even though the
        // row is a plain TextView.
        tvCountry.background = ContextCompat.getDrawable(context, R.drawable.text_view_bottom_line)

        // The right-hand slot holds the arrow icon. The index-2 lookup below depends on the icon
        // staying in that slot.
        tvCountry.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
        tvCountry.maxLines = 1
        tvCountry.gravity = Gravity.START or Gravity.CENTER_VERTICAL

        if (Build.VERSION.SDK_INT >= 21) {
            // Shift the arrow icon's dirty bounds down
            tvCountry.compoundDrawables[2]?.dirtyBounds!!.top += dpToPx(4)
            tvCountry.compoundDrawables[2]?.dirtyBounds!!.bottom += dpToPx(4)
        }
        tvCountry.text = context?.resources?.getString(R.string.choose_country)
        tvCountry.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        tvCountry.setHintTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        tvCountry.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // The view does not pick the country itself. It only tells the delegate that the row was
        // tapped.
        tvCountry.setOnClickListener {
            delegate?.onChooseCountryClick()
        }
        screenContainer.addView(tvCountry)
    }

    /**
     * Only called for the Phone screen. This view has no id, spans the full width with no side
     * margins, and sits 24dp below the input field.
     */
    private fun createTvUseAmilAddress() {
        tvUseEmailAddress = TextView(context)
        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WIGET_HEIGHT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.user_id)
        layoutParams.topMargin = dpToPx(24)
        tvUseEmailAddress.layoutParams = layoutParams
        tvUseEmailAddress.setTextColor(ContextCompat.getColor(context, R.color.registration_switch_button_text_color))
        tvUseEmailAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        tvUseEmailAddress.gravity = Gravity.CENTER
        tvUseEmailAddress.text  = context?.resources?.getString(R.string.registration_screen_swich_button_email)
        // Asks the delegate to switch to the email flow. This view never changes its own screen
        // type.
        tvUseEmailAddress.setOnClickListener {
            delegate?.onUseEmailAddressClick()
        }
        screenContainer.addView(tvUseEmailAddress)
    }

}
