/*
 * Builds a combined login and sign-up form on top of SCBaseRegistrationView, adding username,
 * password and repeat-password fields, a forgot-password button and a show-password checkbox to
 * innerView. The init block creates these children and then calls changeUI, which picks login or
 * sign-up mode from hasAccount; the skip button flips hasAccount and calls changeUI again. Layout
 * comes from a chain of frame helpers, each reading the frame already assigned to the view above
 * it: username, then password, then repeat-password or forgot-password, then continue, then skip.
 * setMeasure and setFrames walk this chain in the same order, and the scroll callbacks change the
 * margins it subtracts before asking for a new layout.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.CheckBox
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.socios.components.InputKind
import com.zalrebex.zangi.socios.components.TextAlignment
import com.zalrebex.zangi.socios.components.ZButton
import com.zalrebex.zangi.socios.components.ZFont
import com.zalrebex.zangi.socios.components.ZTextField
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCLoginScreen(context: Context, hasAccount: Boolean) : SCBaseRegistrationView(context) {
    /**
     * These density names are returned only by getDeviceDensityString.
     */
    companion object  {
        const val LDPI = "ldpi"
        const val MDPI = "mdpi"
        const val HDPI = "hdpi"
        const val XHDPI = "xhdpi"
        const val XXHDPI = "xxhdpi"
        const val XXXHDPI = "xxxhdpi"
    }

    lateinit var repeatPasswordField: ZTextField
    lateinit var passwordField: ZTextField
    lateinit var userNameField: ZTextField
    lateinit var forgotPassword: ZButton
    /**
     * Nullable, so setFrames and setMeasure use safe calls and skip the checkbox until
     * createShowCheckBox has assigned it.
     */
    var showPasswordCheckBox : CheckBox? = null
    /**
     * Starts at 0 and is set to 32dp by setFrames once the skip button would fall within 21dp of
     * the bottom. It is subtracted from both the username top and the continue button top, so the
     * whole form moves up.
     */
    var pad = 0f
    /**
     * Set by scrollUpCallback and reset to 0 by scrollDownCallback; getUserNameFieldFrame
     * subtracts it from the username field's top.
     */
    private var usernameTopMargin = 0f
    /**
     * True means login mode and false means sign-up mode. The constructor argument replaces this
     * default before changeUI first reads it.
     */
    var hasAccount = true


    /**
     * changeUI must come last, because it touches all three lateinit fields and forgotPassword.
     * Calling it before they are created would throw UninitializedPropertyAccessException.
     */
    init {
        id = R.id.sc_login_screen_id
        this.hasAccount = hasAccount
        isRegistrationPage = true

        createUserNameField()
        createPasswordField()
        createRepeatPasswordField()
        createForgotPassLabel()
        createShowCheckBox()
        changeUI()
    }

    /**
     * The set fades from full to half opacity over the first 100ms. The second animation then
     * starts at its 100ms offset and returns to full by 200ms. A single AnimationSet instance is
     * attached to four views.
     */
    private fun changeUI() {
        val alphaAnimation0 = AlphaAnimation(1.0f, 0.5f)
        alphaAnimation0.duration = 100

        val alphaAnimation1 = AlphaAnimation(0.5f, 1.0f)
        alphaAnimation1.startOffset = 100
        alphaAnimation1.duration = 100

        val animationSet = AnimationSet(true)
        animationSet.addAnimation(alphaAnimation0)
        animationSet.addAnimation(alphaAnimation1)

        // The repeat-password field and the forgot-password button get the same top, 15dp below
        // the password field, so each mode shows exactly one of them and the other is GONE. Both
        // branches clear all three fields, so switching modes discards typed text.
        if (hasAccount) {
            repeatPasswordField.visibility = View.GONE
            forgotPassword.visibility = View.VISIBLE
            titleLabel.text = resources.getString(R.string.sc_login_text)
            skipButton.text = resources.getString(R.string.sc_create_an_account_text)
            skipButton.requestLayout()

            userNameField.setText("")
            passwordField.setText("")
            repeatPasswordField.setText("")

        } else {
            forgotPassword.visibility = View.GONE
            repeatPasswordField.visibility = View.VISIBLE

            titleLabel.text = resources.getString(R.string.sc_signup_text)
            skipButton.text = resources.getString(R.string.sc_already_have_an_account_text)
            skipButton.requestLayout()

            userNameField.setText("")
            passwordField.setText("")
            repeatPasswordField.setText("")
        }

        titleLabel.animation = animationSet
        skipButton.animation = animationSet
        userNameField.animation = animationSet
        passwordField.animation = animationSet
        repeatPasswordField.invalidate()

        titleLabel.invalidate()
        skipButton.invalidate()

        continueButton.invalidate()
        this.requestLayout()
    }

    /**
     * keyboardStyleType is assigned twice; the later password value is the one that stays. The
     * −18dp bottom padding is read back in getShowPasswordFieldFrame.
     */
    private fun createPasswordField() {
        passwordField = ZTextField(context)
        passwordField.id = R.id.sc_password_field_id
        passwordField.textSize_2 = 16.dpToPx()
        val muliRegularFont = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        passwordField.typeface = muliRegularFont
        passwordField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        passwordField.placeHolder = resources.getString(R.string.sc_password_hint_text)
        passwordField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        passwordField.maxLines = 1
        passwordField.keyboardStyleType = InputKind.normal
        passwordField.setPadding(paddingLeft + 16.dpToPx(), paddingTop, paddingRight, (-18.dpToPx()))
        passwordField.keyboardStyleType = InputKind.password
        innerView.addView(passwordField)
    }

    /**
     * Starts INVISIBLE, but changeUI in init immediately sets it to GONE or VISIBLE.
     */
    private fun createRepeatPasswordField() {
        repeatPasswordField = ZTextField(context)
        repeatPasswordField.id = R.id.sc_repeat_password_field_id
        repeatPasswordField.textSize_2 = 16.dpToPx()
        val muliRegularFont = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        repeatPasswordField.typeface = muliRegularFont
        repeatPasswordField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        repeatPasswordField.placeHolder = resources.getString(R.string.sc_repeat_password_hint_text)
        repeatPasswordField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        repeatPasswordField.maxLines = 1
        repeatPasswordField.keyboardStyleType = InputKind.normal
        repeatPasswordField.setPadding(paddingLeft + 16.dpToPx(), paddingTop, paddingRight, (-18.dpToPx()))
        repeatPasswordField.keyboardStyleType = InputKind.password
        repeatPasswordField.visibility = View.INVISIBLE
        innerView.addView(repeatPasswordField)
    }

    /**
     * Unlike the two password fields, both keyboardStyleType assignments here use normal input.
     */
    private fun createUserNameField() {
        userNameField = ZTextField(context)
        userNameField.id = R.id.sc_user_name_field_id
        userNameField.textSize_2 = 16.dpToPx()
        val muliRegularFont = ResourcesCompat.getFont(context, R.font.sc_muli_regular)!!
        userNameField.typeface = muliRegularFont
        userNameField.bottomLineColor = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        userNameField.placeHolder = resources.getString(R.string.sc_username_hint_text)
        userNameField.placeHolderTextColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        userNameField.maxLines = 1
        userNameField.keyboardStyleType = InputKind.normal
        userNameField.setPadding(paddingLeft + 16.dpToPx(), paddingTop, paddingRight, (-18.dpToPx()))
        userNameField.keyboardStyleType = InputKind.normal
        innerView.addView(userNameField)
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.text = resources.getString(R.string.sc_continue_text)
    }

    /**
     * A left-aligned, underlined text button on a transparent drawable, shown only in login mode.
     */
    fun createForgotPassLabel() {
        forgotPassword = ZButton(context)
        val fontSize = 16.0f.dpToPxFloat()
        forgotPassword.zFont = ZFont(R.font.sc_muli_regular, fontSize)
        forgotPassword.text = resources.getString(R.string.forgot_pass)
        forgotPassword.textColor = ContextCompat.getColor(context, R.color.sc_graycolor)
        forgotPassword.zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.left
        forgotPassword.setUnderLineHidden(false)
        forgotPassword.background = ContextCompat.getDrawable(context, R.drawable.sc_transparent_button_drawable)
        innerView.addView(forgotPassword)
    }

    /**
     * Each tap inverts hasAccount and reruns changeUI, which also replaces this initial text with
     * the one for the new mode.
     */
    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.text = resources.getString(R.string.sc_create_an_account_text)
        // Switches between the login and sign-up modes
        skipButton.addTarget {
            hasAccount = !hasAccount
            changeUI()
        }
    }
    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.hidden(true)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        val fontSize = 28.0f.dpToPxFloat()
        titleLabel.zFont = ZFont(R.font.sc_muli_extra_bold, fontSize)
        titleLabel.text = resources.getString(R.string.sc_login_text)
        titleLabel.textColor = ContextCompat.getColor(context, R.color.sc_whitecolor)
    }

    /**
     * The top is the repeat field's bottom plus 55dp, minus continueButtonBaseTopMargin and pad.
     * It reads the repeat field's frame even in login mode, when that field is GONE, because
     * setFrames still assigns that frame. Example at 3x density: repeat top 300px plus height
     * 150px plus 165px gives 615px when the margin and pad are 0.
     */
    override fun getContinueButtonFrame(): Frame {
        val continueButton = super.getContinueButtonFrame()
        continueButton.origin.y = (repeatPasswordField.frame.origin.y + repeatPasswordField.frame.height + 55.dpToPx() - continueButtonBaseTopMargin - pad)
        return continueButton
    }

    /**
     * With inner scrolling and the keypad open, pushHeight is 45dp on screens of at least 540,
     * 55dp on smaller screens from API 26, and 115dp on older ones. With the keypad closed it is
     * 0, and without inner scrolling it is always 0. The base frame is computed after pushHeight
     * is set.
     */
    override fun getInnerViewFrame(): Frame {
        if(hasInnerScrolling) {
            val height = 0.0f
            if (screenRealHeight >= 540) {
                pushHeight = if (isKeypadOpened) { 45.0f.dpToPxFloat() } else { height }
            } else if (Build.VERSION.SDK_INT >= 26) {
                pushHeight = if (isKeypadOpened) { 55.0f.dpToPxFloat() } else { height }
            } else {
                pushHeight = if (isKeypadOpened) { 115.0f.dpToPxFloat() } else { height }
            }
        } else {
            pushHeight = 0f
        }
        return super.getInnerViewFrame()
    }

    /**
     * Starts from the continue button's frame, so it shares that size, then places its top 24dp
     * below continueButton's bottom. This reads continueButton.frame, so the continue button must
     * already be laid out.
     */
    override fun getSkipButtonFrame(): Frame {
        val skipButton = super.getContinueButtonFrame()
        skipButton.origin.y = continueButton.frame.bottom + 24.dpToPx() - skipButtonBaseTopMargin
        return skipButton
    }

    /**
     * Clearing both margins returns the username and continue button to their default tops on the
     * next layout.
     */
    override fun scrollDownCallback() {
        super.scrollDownCallback()
        continueButtonBaseTopMargin = 0f
        usernameTopMargin = 0f
        requestLayout()
    }

    /**
     * Starting from the default 55dp gap with pad at 0, the margin becomes 55 − 65 = −10dp on tall
     * screens, which widens the gap to 65dp. On short screens it becomes 55 − 15 = 40dp, which
     * narrows the gap to 15dp.
     */
    override fun scrollUpCallback() {
        super.scrollUpCallback()
        continueButtonBaseTopMargin = if (screenRealHeight >= 540) {
            (continueButton.frame.y - repeatPasswordField.frame.bottom) - 65.0f.dpToPxFloat()
        } else {
            (continueButton.frame.y - repeatPasswordField.frame.bottom) - 15.0f.dpToPxFloat()
        }

        // Example on a tall screen: a username top of 110dp gives a margin of 55 + 12 = 67dp, so
        // the field moves up to 43dp before pad is subtracted.
        usernameTopMargin = if (screenRealHeight >= 540) {
            (userNameField.frame.y / 2) + 12.0f.dpToPxFloat()
        } else {
            (userNameField.frame.y / 2) + 10.dpToPx()
        }

        this.requestLayout()
    }

    /**
     * Restores the continue label together with the progress state.
     */
    fun showProgressBar(show: Boolean) {
        continueButton.configureNextButtonShowProgressBar(resources.getString(R.string.sc_continue_text), show)
    }

    /**
     * The order matters: each getter reads the frame assigned just before it. The password frame
     * depends on the username frame, and the repeat and forgot frames depend on the password
     * frame.
     */
    override fun setFrames(animated: Boolean) {
        super.setFrames(animated)

        if (contentView.frame.origin.y + getSkipButtonFrame().origin.y > this.height - 21.dpToPx()) {
            pad = 32.0f.dpToPxFloat()
        }

        userNameField.frame = getUserNameFieldFrame()
        passwordField.frame = getPasswordFieldFrame()
        val cbFrame = getShowPasswordFieldFrame()
        // The plain CheckBox has no frame property, so its frame is applied through layout() with
        // integer edges.
        showPasswordCheckBox?.layout(
            cbFrame.left,
            cbFrame.top,
            cbFrame.rightInt,
            cbFrame.bottomInt
        )
        repeatPasswordField.frame = getRepeatPasswordFieldFrame()
        forgotPassword.frame = getForgotPasswordFieldFrame()
    }

    /**
     * Centred like the repeat field and then moved 16dp right, the same 16dp the fields add to
     * their left padding.
     */
    private fun getForgotPasswordFieldFrame(): Frame {
        val forgotPasswordFrame = Frame()
        forgotPasswordFrame.size.width = 250.0f.dpToPxFloat()
        forgotPasswordFrame.size.height = 50.0f.dpToPxFloat()
        forgotPasswordFrame.origin.x = this.frame.width / 2 - repeatPasswordField.frame.width / 2 + 16.dpToPx()
        forgotPasswordFrame.origin.y = passwordField.frame.origin.y + passwordField.frame.height + 15.dpToPx()
        return forgotPasswordFrame
    }

    private fun getRepeatPasswordFieldFrame(): Frame {
        val repeatPasswordFRame = Frame()
        repeatPasswordFRame.size.width = 250.0f.dpToPxFloat()
        repeatPasswordFRame.size.height = 50.0f.dpToPxFloat()
        // Centring uses the field's current width, which is 250dp once assigned. Example: a
        // 360dp-wide view gives 180 − 125 = 55dp.
        repeatPasswordFRame.origin.x = this.frame.width / 2 - repeatPasswordField.frame.width / 2
        repeatPasswordFRame.origin.y = passwordField.frame.origin.y + passwordField.frame.height + 15.dpToPx()
        return repeatPasswordFRame
    }

    /**
     * A 30dp square whose right edge matches the password field's right edge, at 250 − 30 = 220dp
     * in. Its top is 9dp above the field minus the field's bottom padding. With the −18dp padding
     * set in createPasswordField, subtracting it moves the box down 18dp, so the box's top lands
     * 9dp below the field's top.
     */
    private fun getShowPasswordFieldFrame(): Frame {
        val frame = Frame()
        frame.size.width = 30.0f.dpToPxFloat()
        frame.size.height = 30.0f.dpToPxFloat()
        frame.origin.x = getPasswordFieldFrame().origin.x + getPasswordFieldFrame().size.width - 30.dpToPx()
        frame.origin.y =
            (getPasswordFieldFrame().origin.y - 9.dpToPx()) - passwordField.paddingBottom
        return frame
    }
    /**
     * The password field sits 20dp below the username field's bottom.
     */
    private fun getPasswordFieldFrame(): Frame {
        val passwordFrame = Frame()
        passwordFrame.size.width = 250.0f.dpToPxFloat()
        passwordFrame.size.height = 50.0f.dpToPxFloat()
        passwordFrame.origin.x = this.frame.width / 2 - passwordField.frame.width / 2
        passwordFrame.origin.y = userNameField.frame.origin.y + userNameField.frame.height + 20.dpToPx()
        return passwordFrame
    }

    /**
     * The base top is 110dp on screens of at least 540 and 35dp otherwise; usernameTopMargin and
     * pad are then subtracted. Every later field is positioned from this frame.
     */
    private fun getUserNameFieldFrame(): Frame {
        val userNameFrame = Frame()
        userNameFrame.size.width = 250.0f.dpToPxFloat()
        userNameFrame.size.height = 50.0f.dpToPxFloat()
        if (screenRealHeight >= 540) {
            userNameFrame.origin.y = 110.0f.dpToPxFloat() - usernameTopMargin - pad
        } else {
            userNameFrame.origin.y = 35.0f.dpToPxFloat() - usernameTopMargin - pad
        }
        userNameFrame.origin.x = frame.size.width / 2 - userNameFrame.width / 2
        return userNameFrame
    }

    /**
     * The TV density is grouped with hdpi, the 260–300 buckets with xhdpi, 340–440 with xxhdpi,
     * and 560 with xxxhdpi. Any other density value falls to the else branch.
     */
    private fun getDeviceDensityString(context: Context): String {
        val resources: Resources = context.resources
        return when (resources.displayMetrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> LDPI
            DisplayMetrics.DENSITY_MEDIUM -> MDPI
            DisplayMetrics.DENSITY_TV,
            DisplayMetrics.DENSITY_HIGH -> HDPI
            DisplayMetrics.DENSITY_260,
            DisplayMetrics.DENSITY_280,
            DisplayMetrics.DENSITY_300,
            DisplayMetrics.DENSITY_XHIGH -> XHDPI
            DisplayMetrics.DENSITY_340,
            DisplayMetrics.DENSITY_360,
            DisplayMetrics.DENSITY_400,
            DisplayMetrics.DENSITY_420,
            DisplayMetrics.DENSITY_440,
            DisplayMetrics.DENSITY_XXHIGH -> XXHDPI
            DisplayMetrics.DENSITY_XXXHIGH,
            DisplayMetrics.DENSITY_560 -> XXXHDPI
            else -> ""
        }
    }

    /**
     * Measures the children in the same order setFrames lays them out, using the same frame
     * helpers. The checkbox gets its frame's width and height converted to Int.
     */
    override fun setMeasure() {
        super.setMeasure()
        val userNameFrame = getUserNameFieldFrame()
        userNameField.measure(userNameFrame)
        val passwordFrame = getPasswordFieldFrame()
        passwordField.measure(passwordFrame)
        val showPasswordFrame = getShowPasswordFieldFrame()
        showPasswordCheckBox?.measure(
            (showPasswordFrame.width).toInt(),
            (showPasswordFrame.height).toInt()
        )
        val repeatPasswordFrame = getRepeatPasswordFieldFrame()
        repeatPasswordField.measure(repeatPasswordFrame)
        forgotPassword.measure(getForgotPasswordFieldFrame())
    }

    /**
     * Starts unchecked and uses a custom button drawable. setFrames places it over the right end
     * of the password field.
     */
    fun createShowCheckBox() {
        showPasswordCheckBox = CheckBox(context)
        showPasswordCheckBox?.id = R.id.show_password_checkbox
        showPasswordCheckBox?.buttonDrawable =
            ContextCompat.getDrawable(context, R.drawable.show_password_checkbox)
        showPasswordCheckBox?.isChecked = false
        showPasswordCheckBox?.setTextAppearance(
            context,
            androidx.appcompat.R.style.Base_Widget_AppCompat_CompoundButton_CheckBox
        )
        innerView.addView(showPasswordCheckBox)
    }
}
