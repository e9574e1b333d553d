/*
 * Runs the PIN-entry step of a registration flow. It builds a full-screen pin view, starts a
 * 50-second countdown, and sends the code to the server once four characters are typed. A flag
 * read from the host activity when the view is created chooses between two paths. In password
 * reset, the code goes with the nickname and success opens the new-password screen. Otherwise the
 * code goes with the user email and a verified answer opens the promo page. Each server call shows
 * a progress dialog in getResult and dismisses it first in handleResult, and when the countdown
 * ends the timer label is swapped for a resend link that restarts it.
 */
package com.zalrebex.zangi.socios.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.VerifyCountDownTimer
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationHost
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCEnterPinScreen
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import java.lang.ref.WeakReference

/**
 * Serves as the delegate for both the pin screen and its text field. Many of the overrides below
 * only forward to the RegistrationDelegate defaults.
 */
class ScEnterPinFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener {
    /**
     * Assigned in onCreateView; hideKeyboard, updateWasSentText and the result handlers read it,
     * so none of them may run before the view is created.
     */
    private lateinit var pinScreen: SCEnterPinScreen
    /**
     * Copied from pinScreen in onCreateView; updateTimerLabel toggles between this label and the
     * resend link.
     */
    private var timerLabel: TextView? = null
    private var resendEmailLabel: TextView? = null

    /**
     * Holds at most one countdown; startCountdown cancels the old one before replacing it, so two
     * timers never write to the same label.
     */
    private var verifyTimer: CountDownTimer? = null
    /**
     * Holds the last four-character code typed; the password-reset request sends this field.
     */
    private var enteredCode: String = ""
    /**
     * Evaluated when the fragment is constructed, falling back to the application context when the
     * fragment has none yet; used to build the screen and to read the skip-button strings.
     */
    private var appContext: Context = context ?: MainApplication.getMainContext()
    /**
     * Read from the host in onCreateView and false when there is no host; it picks the branch in
     * text changes, resend and skip.
     */
    private var isForgotPassword: Boolean = false

    /**
     * Acts only while the pin field has focus, closing the keyboard through the window token of
     * the activity's current focus.
     */
    override fun hideKeyboard() {
        if (pinScreen.textField.isFocused) {
            val imm: InputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(activity!!.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Runs the delegate default first, then closes the keyboard.
     */
    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        this.hideKeyboard()
    }

    /**
     * Casts the hosting activity on every access; it is null once detached, so calls made through
     * it become no-ops then.
     */
    val registrationActivity: RegistrationHost? get() = activity as RegistrationActivity?

    private fun cancelTimer() {
        verifyTimer?.cancel()
    }

    /**
     * The order matters: the screen must exist, and both labels must be taken from it, before
     * startCountdown runs, because the countdown writes the was-sent text and the timer label.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        val screenHeight = BaseScreen.getConfigurationService().screenHeight
        val screenWidth = BaseScreen.getConfigurationService().screenWidth
        pinScreen = SCEnterPinScreen(appContext)
        // Sizes the screen to the full dimensions reported by the configuration service.
        pinScreen.frame = Frame(0f, 0f, screenWidth, screenHeight)
        // Weak references let the screen call back into the fragment without keeping it alive.
        pinScreen.delegate = WeakReference<RegistrationDelegate>(this)
        pinScreen.textField.zDelegate = WeakReference<ZTextFieldListener>(this)
        registrationActivity?.setToolbarVisibility(false)
        registrationActivity?.setBackIconVisibility(false)
        setHomeAsUp(true)
        startRecordVideo()
        timerLabel = pinScreen.timerLabel
        resendEmailLabel = pinScreen.resendEmail
        // Must be read before the skip button text below, which depends on it.
        isForgotPassword = registrationActivity?.isForgotPasswordScreen ?: false

        if (isForgotPassword) {
            pinScreen.skipButton.text = appContext.getString(R.string.change_username)
        } else {
            pinScreen.skipButton.text = appContext.getString(R.string.change_email)
        }

        startCountdown(com.zalrebex.zangi.screens.register.EnterPinFragment.PinStage.PIN_SMS)
        this.activity?.window?.setSoftInputMode(15);

        // Attaches the pin screen to the container the base fragment provides and returns that
        // container.
        mainView.addView(pinScreen)
        return mainView
    }

    override fun onZTextFieldTextChanged(
        text: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // Submits only at exactly four characters: typing "1234" fires once, a fifth character
        // gives length 5 and sends nothing, and deleting back to four sends again.
        if (text?.length == 4) {
            enteredCode = text.toString()

            if (isForgotPassword) {
                requestForgotPassword(text.toString())
            } else {
                verifyScEmail(text.toString())
            }
        }
    }

    /**
     * Checks connectivity before anything else; the request sends the host's nickname together
     * with enteredCode.
     */
    private fun requestForgotPassword(code: String) {
        if (!isConnected()) {
            showInfoMessage(R.string.not_connected)
            return
        }
        BaseScreen.getRegistrationService().requestForgotPasswordSetPin(
            registrationActivity?.getNickName(),
            enteredCode,
            object : ResultCallback {
                // Runs as the pre-request hook. It loads the progress text and keeps it empty if
                // the fragment is detached or the string is missing. It shows the dialog only
                // while the activity is alive and not finishing.
                override fun getResult(): Any? {
                    var message = ""

                    try {
                        message = resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error("TAG", e.message)
                    } catch (e: Resources.NotFoundException) {
                        Logger.error("TAG", e.message)
                    }

                    if (activity != null && !activity?.isFinishing!!) {
                        ProgressDialogHelper.showProgress(activity, "", message, true)
                    }
                    return null
                }

                // Dismisses the progress dialog before anything else so it never stays up. A null
                // result means no server answer. Error messages not listed here show nothing.
                override fun handleResult(result: ServiceResult<*>?): Any? {
                    ProgressDialogHelper.dismissProgressDialog()

                    if (result != null) {
                        if (result.isOk) {
                            hideKeyboard()
                            pinScreen.textField.clearFocus()
                            // The body is cast to String and stored as the token before the
                            // new-password screen opens, so that screen can use it.
                            registrationActivity?.setToken(result.body as String)
                            registrationActivity?.show(RegistrationActivity.StackEnum.SC_ENTER_NEW_PASSWORD)
                        } else if (result.message == "INTERNAL_ERROR") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.verification_failed_message,
                                true
                            )
                        } else if (result.message == "CUSTOMER_DOES_NOT_EXIST") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.not_connected_server_error,
                                true
                            )
                        } else if (result.message == "USER_DOES_NOT_EXIST") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.sc_user_does_not_exist,
                                true
                            )
                        } else if (result.message == "INVALID_PIN") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.verification_failed_message,
                                true
                            )
                        } else if (result.message == "PIN_DOES_NOT_EXIST") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.verification_failed_message,
                                true
                            )
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_server_error)
                    }
                    return null
                }
            })
    }

    /**
     * Unlike the reset path, this one makes no connectivity check; a failed call reaches
     * handleResult as a null result.
     */
    fun verifyScEmail(verifyCode: String) {
        BaseScreen.getRegistrationService().requestScEmailVerify(
            registrationActivity?.getUserEmail(),
            verifyCode,
            object : ResultCallback {
                override fun getResult(): Any? {
                    var message = ""

                    try {
                        message = resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error("TAG", e.message)
                    } catch (e: Resources.NotFoundException) {
                        Logger.error("TAG", e.message)
                    }

                    if (activity != null && !activity?.isFinishing!!) {
                        ProgressDialogHelper.showProgress(activity, "", message, true)
                    }
                    return null
                }

                override fun handleResult(result: ServiceResult<*>?): Any? {
                    ProgressDialogHelper.dismissProgressDialog()

                    if (result != null) {
                        if (result.isOk) {
                            // An ok answer advances only with "EMAIL_VERIFIED"; any other ok
                            // answer leaves the user on this screen with no message.
                            if (result.message == "EMAIL_VERIFIED") {
                                // Saves the verified email in the profile service before leaving
                                // the screen.
                                ZangiEngine.getInstance().profileService.setString(
                                    "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b",
                                    registrationActivity?.getUserEmail(),
                                    true
                                )
                                hideKeyboard()
                                registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SC_PROMO_PAGE)
                            }
                        } else if (result.message == "INTERNAL_ERROR") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.validation_faild,
                                true
                            )
                        } else if (result.message == "PIN_DOES_NOT_EXIST") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.validation_faild,
                                true
                            )
                        } else if (result.message == "INVALID_PIN") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.validation_faild,
                                true
                            )
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_server_error)
                    }
                    return null
                }
            })
    }

    /**
     * Refreshes the was-sent text, cancels any running timer, and shows the full count at once. It
     * then starts a 50000 ms timer with a 1000 ms step that is handed timerLabel.
     */
    private fun startCountdown(type: com.zalrebex.zangi.screens.register.EnterPinFragment.PinStage) {
        updateWasSentText()
        cancelTimer()
        // 50000 / 1000 shows "50" before the first tick arrives.
        this.updateTimerLabel(type, 50000L)
        verifyTimer = object : VerifyCountDownTimer(type, 50000L, 1000, timerLabel, "") {
                // When the stage object comes back and the host is still attached, calling
                // updateTimerLabel with 0 hides the timer and shows the resend link; a missing
                // host skips all UI work.
                override fun onFinished(obj: Any) {
                    cancel()
                    if (obj is com.zalrebex.zangi.screens.register.EnterPinFragment.PinStage) {
                        if (this@ScEnterPinFragment.registrationActivity == null) {
                            return
                        }
                        updateTimerLabel(
                            com.zalrebex.zangi.screens.register.EnterPinFragment.PinStage.PIN_AUDIO_INFO,
                            0
                        )
                    }
                    Logger.info("TAG", "REGISTRATION verifyCountDownTimer finalDialog()")
                }
            }
        verifyTimer?.start()
    }

    /**
     * Uses whole-number division, so 50000 ms shows "50" and anything under 1000 ms counts as 0,
     * which switches to the resend link. Nothing changes while the activity is gone or finishing.
     */
    private fun updateTimerLabel(type: com.zalrebex.zangi.screens.register.EnterPinFragment.PinStage, time: Long) {
        val numberOfSeconds = time / 1000
        if (activity != null && !activity?.isFinishing!!) {
            if (numberOfSeconds == 0.toLong()) {
                resendEmailLabel?.visibility = View.VISIBLE
                // Sets the click listener again each time the count reaches zero, replacing the
                // earlier one.
                resendEmailLabel?.setOnClickListener(){
                    resendScEmail()
                }
                timerLabel?.visibility = View.GONE
            } else {
                timerLabel!!.text = numberOfSeconds.toString()
                resendEmailLabel?.visibility = View.GONE
                timerLabel?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * This asks the server to send the PIN again: a new reset PIN for the nickname in a password
     * reset, the email setup otherwise. The countdown restarts on an ok reset answer or on an
     * "EMAIL_EXCEPTED" success, so any other success leaves the resend link showing.
     */
    fun resendScEmail() {
        // Both services take (String?, String?, ResultCallback), so one function reference can
        // stand for either request.
        val resend: (String?, String?, ResultCallback) -> Unit = if (isForgotPassword)
            BaseScreen.getSociosService()::requestForgotPassword else BaseScreen.getRegistrationService()::requestScEmailSetup
        // In reset mode the request sends the nickname and an empty second argument; otherwise it
        // sends the email and the country ISO.
        resend(
            if (isForgotPassword) registrationActivity?.getNickName() else registrationActivity?.getUserEmail(),
            if (isForgotPassword) "" else registrationActivity?.getCountryIso(),
            object : ResultCallback {
                override fun getResult(): Any? {
                    var message = ""

                    try {
                        message = resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error("TAG", e.message)
                    } catch (e: Resources.NotFoundException) {
                        Logger.error("TAG", e.message)
                    }

                    if (activity != null && !activity?.isFinishing!!) {
                        ProgressDialogHelper.showProgress(activity, "", message, true)
                    }
                    return null
                }

                // COUNTRY_DOES_NOT_EXIST and INTERNAL_ERROR both show the invalid-email dialog,
                // and a null result shows the server-error message.
                override fun handleResult(result: ServiceResult<*>?): Any? {
                    ProgressDialogHelper.dismissProgressDialog()
                    if (result != null) {
                        if (result.isOk) {
                            if (result.message == "EMAIL_EXCEPTED" || isForgotPassword) {
                                startCountdown(com.zalrebex.zangi.screens.register.EnterPinFragment.PinStage.PIN_SMS)
                            }
                        } else if (result.message == "COUNTRY_DOES_NOT_EXIST") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.sc_invalide_email_addres,
                                true
                            )
                        } else if (result.message == "INTERNAL_ERROR") {
                            DialogUtils.showMessageDialog(
                                activity,
                                R.string.sc_invalide_email_addres,
                                true
                            )
                        }
                    } else {
                        showInfoMessage(R.string.not_connected_server_error)
                    }
                    return null
                }
            })
    }

    /**
     * Enlarges the range by 10% and colors it green. It skips both spans when either index is null
     * or the end passes the length. If setSpan throws IndexOutOfBoundsException, it returns the
     * plain text instead. For example, start -1 and end 4 take the fallback.
     */
    private fun buildHighlightedText(full: String?, startIndex: Int?, endIndex: Int?): SpannableString {
        return try {
            val builtString = SpannableString(full)

            if (startIndex != null && endIndex != null && endIndex <= builtString.length) {
                builtString.setSpan(
                    RelativeSizeSpan(1.1f),
                    startIndex,
                    endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Takes the color from the application context rather than appContext.
                val colorSpan = ForegroundColorSpan(
                    ContextCompat.getColor(MainApplication.getMainContext(), R.color.sc_item_color_green)
                )
                builtString.setSpan(
                    colorSpan,
                    startIndex,
                    endIndex,
                    0
                )
            }

            builtString
        } catch (e: IndexOutOfBoundsException) {
            SpannableString(full)
        }
    }

    fun updateWasSentText() {
        val email = registrationActivity?.getUserEmail()

        // Uses an empty template when the main context is missing.
        val target: String = MainApplication.getMainContext()?.getString(R.string.sc_was_sended_text) ?: ""
        val full = String.format(target, email)

        // The '+' in the template marks where the email starts; it is removed before display
        val emailIndex = full.indexOf("+")
        // Removes every '+', including any inside the email itself, which shortens the text; the
        // computed end can then pass the length, and the length check skips the highlight.
        val fullSpanned = full.replace("+", "")
        val colorSpan = buildHighlightedText(
            fullSpanned,
            emailIndex,
            emailIndex + email!!.length
        )

        pinScreen.wasSendTitle!!.text = colorSpan
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * Runs the delegate default, then returns to the username screen in reset mode or the email
     * screen otherwise.
     */
    override fun onSkipButtonClicked() {
        super<RegistrationDelegate>.onSkipButtonClicked()
        if (isForgotPassword) {
            registrationActivity?.show(RegistrationActivity.StackEnum.SC_FORGOT_PASSWORD_SCREEN)
        } else {
            registrationActivity?.show(RegistrationActivity.StackEnum.SHOW_SC_EMAIL_SCREEN)
        }
    }

    override fun onBackBtnClick() {
        activity?.onBackPressed()
    }

    override fun onDestroyView() {
        super<SCBaseFragment>.onDestroyView()
    }

    override fun onStatusScreenGenderItemModel(
        model: SociosListItem,
        list: java.util.ArrayList<SociosListItem>,
        position: Int
    ) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, position)
    }

    override fun onKeepCheckBoxClick(checked: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(checked)
    }

    /**
     * Closes the keyboard before the delegate default runs.
     */
    override fun onContinueButtonClicked() {
        hideKeyboard()
        super<RegistrationDelegate>.onContinueButtonClicked()
    }

    override fun onTextChangetListner(text: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(text)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    override fun collectionViewItemClick(position: Int, collectionView: ZCollectionView<SociosListItem>?, item: SociosListItem?) {
        super<RegistrationDelegate>.collectionViewItemClick(position, collectionView, item)
    }

    /**
     * Returns true for every key without looking at the code or the event.
     */
    override fun onZTextFieldKeyDown(
        keyCode: Int,
        event: KeyEvent?
    ): Boolean {
        return true
    }
}
