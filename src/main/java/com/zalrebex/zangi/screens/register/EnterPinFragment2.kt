/*
 * Runs the pin-entry step of registration for both the e-mail flow and the phone flow. onCreate
 * reads the fragment arguments and gathers device details. onCreateView builds the view and wires
 * the pin watcher, then either restores a saved e-mail registration or asks the service to send a
 * phone verify code. Once four characters are typed, the pin goes to verifyEmailPin or
 * verifyPhonePin, whose ResultCallback shows a progress dialog, then stores the returned token and
 * moves the listener to REGISTER_OK. A countdown timer decides when resending is offered, and
 * onStop stores the registration JSON and the timer text so that restoreRegistration can resume
 * them later.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.VerifyCountDownTimer
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale

class EnterPinFragment2 : BaseCallScreenFragment() {

    private var pendingText: String = ""
    /**
     * Set from outside the fragment; every screen change and user-data handoff goes through it,
     * and each call is skipped while it is null.
     */
    var screenListener: RegisterScreenListener? = null
    private lateinit var rootView: EnterPinScreenView
    private var userEmail: String = ""
    private var countryCode: String = ""
    private var countryName: String = ""
    private var regionCode: String = ""
    private var phoneNumber: String = ""
    /**
     * Taken from the saved isNewUser flag when restoring (true if that is missing) and copied into
     * each new RegistrationObject.
     */
    private var resendEnabled: Boolean = true
    private var password = ""
    /**
     * Null means startTimer falls back to its 90000 ms default; restoreRegistration sets it to the
     * saved seconds times 1000.
     */
    private var pinTimerMillis: Long? = null
    /**
     * Title text formatted with the user's e-mail; updateInfoForType removes its '+' marker before
     * showing it.
     */
    private var infoTitle: String = ""

    /**
     * This field and the device fields below are filled once by initDeviceInfo in onCreate; each
     * verify method refuses to call the service while a field it needs is null.
     */
    private var udid: String? = null
    private var deviceModel: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var engineVersion: String? = null
    private var clientType: String? = null
    private var deviceModelSdk: String? = null
    private var registrationId: String? = null
    private var encodedLanguage: String? = null

    /**
     * Assigned in onCreate on every path, so it must not be read before onCreate has run.
     */
    private lateinit var screenEnum: LoginActivity.LoginScreenType

    /**
     * Created only when EmailRegistrationTask succeeds, serialized by onStop and reset by
     * clearSavedRegistration.
     */
    private var registrationObject: RegistrationObject? = null
    private var savedRegistrationJson: String? = null

    /**
     * Holds the only running countdown; startTimer cancels the previous one before it creates a
     * new timer.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Passes the whole field text to onPinEntered after every edit; onPinEntered ignores any
     * length other than four.
     */
    private val pinTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable) {
            onPinEntered(s.toString())
        }
    }

    companion object {
        private var TAG = "EnterPinScreen"

        fun logTag(): String {
            return EnterPinFragment2.TAG
        }
    }

    /**
     * For the Phone screen the number sent is countryCode followed by phoneNumber, so "374" and
     * "91123456" give "37491123456"; on other screens phoneNumber is sent alone.
     */
    private fun verifyPhonePin(pin: String) {
        val number = if (screenEnum == LoginActivity.LoginScreenType.Phone) {
            countryCode + phoneNumber
        } else {
            phoneNumber
        }
        // Fails early with a toast if initDeviceInfo left any required device value null, so the
        // non-null assertions below cannot throw.
        if (udid == null || deviceModel == null || osVersion == null || appVersion == null ||
            engineVersion == null || encodedLanguage == null || clientType == null ||
            deviceModelSdk == null || registrationId == null) {
            showToastResAlt(R.string.not_connected_server_error)
            return
        }
        sociosService.checkPinCode(
            number, pin, udid!!, deviceModel!!, osVersion!!, appVersion!!,
            engineVersion!!, encodedLanguage!!, clientType!!, deviceModelSdk!!,
            registrationId!!, false, "", countryCode, regionCode, true,
            object : ResultCallback {
                // Runs before the reply arrives: it locks the pin field and shows a progress
                // dialog. The message stays empty if the fragment's resources cannot be read, for
                // example an IllegalStateException when the fragment is detached.
                override fun getResult(): Any? {
                    rootView.enterPinCode.isEnabled = false
                    var message = ""
                    try {
                        message = this@EnterPinFragment2.resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(logTag(), e.message)
                    } catch (e2: Resources.NotFoundException) {
                        Logger.error(logTag(), e2.message)
                    }
                    if (activity != null && !activity!!.isFinishing) {
                        ProgressDialogHelper.showProgress(activity, "", message, true)
                    }
                    return null
                }

                // Unlocks the field and closes the dialog first, then chooses an outcome. If the
                // network service is inactive it shows a not-connected toast. A null result, or a
                // failed result with an unknown message, shows a server-error toast. A failure
                // with "Pin code is not valid", or a success carrying the invalid-verifycode
                // message, shows the try-again dialog. Any other success is handled as a sign-in.
                override fun handleResult(result: ServiceResult<*>?): Any? {
                    rootView.enterPinCode.isEnabled = true
                    ProgressDialogHelper.dismissProgressDialog()
                    val networkService = Engine.getInstance().getNetworkService()
                    if (networkService.isActive()) {
                        if (result != null) {
                            if (result.isOk()) {
                                // When a successful result has neither a message nor a body,
                                // nothing is shown and the user stays on this screen.
                                if (result.getMessage() != null || result.body != null) {
                                    if (result.getMessage() == "ERROR: invalide verifycode") {
                                        if (activity != null) {
                                            DialogUtils.showPositiveDialog(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                        }
                                    } else {
                                        val response =
                                            result.body as SignInResponse
                                        Logger.info(
                                            logTag(),
                                            "x_access_token received"
                                        )
                                        // Stores the access token under the same profile key that
                                        // the e-mail flow writes its device token to.
                                        ZangiEngine.getInstance()
                                            .getProfileService()
                                            .setString(
                                                "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
                                                response.accessToken
                                            )
                                        val virtualNetworkList =
                                            response.virtualNetworkList
                                        // Only a non-empty list is passed to the listener; a null
                                        // or empty list leaves the listener untouched.
                                        if (virtualNetworkList != null && !virtualNetworkList.isEmpty()) {
                                            screenListener?.setVirtualNetworkList(response.virtualNetworkList)
                                        }
                                        if (activity != null) {
                                            val act = activity as Activity
                                            if (!act.isFinishing) {
                                                // Clears the stored registration before leaving, so
                                                // the next visit to this screen does not resume a
                                                // finished pin step.
                                                clearSavedRegistration()
                                                screenListener?.showScreen(LoginActivity.LoginScreenType.REGISTER_OK)
                                            }
                                        }
                                    }
                                }
                            } else if (result.getMessage() == "Pin code is not valid") {
                                if (activity != null) {
                                    DialogUtils.showPositiveDialog(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                }
                            } else {
                                this@EnterPinFragment2.showToastResAlt(R.string.not_connected_server_error)
                            }
                        } else {
                            this@EnterPinFragment2.showToastResAlt(R.string.not_connected_server_error)
                        }
                    } else {
                        BaseCallScreenFragment.showCustomToastRes(activity, R.string.not_connected)
                    }
                    return null
                }
            }
        )
    }

    /**
     * Sends the pin and e-mail through requestSignInByEmail. Unlike the phone path, it shows
     * failures as dialogs instead of toasts.
     */
    private fun verifyEmailPin(pin: String) {
        val email = userEmail
        if (regionCode == null || udid == null || deviceModel == null || osVersion == null ||
            appVersion == null || clientType == null || engineVersion == null || encodedLanguage == null) {
            if (activity != null) {
                DialogUtils.showMessageDialog(activity, R.string.not_connected_server_error, true)
            }
            return
        }
        val async = object : ResultCallback {
            override fun getResult(): Any? {
                rootView.enterPinCode.isEnabled = false
                var message = ""
                try {
                    message = this@EnterPinFragment2.resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error(EnterPinFragment2.logTag(), e.message)
                } catch (e2: Resources.NotFoundException) {
                    Logger.error(EnterPinFragment2.logTag(), e2.message)
                }
                if (activity != null && !activity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(activity, "", message, true)
                }
                return null
            }

            override fun handleResult(result: ServiceResult<*>?): Any? {
                rootView.enterPinCode.isEnabled = true
                // A null result gets the server-error alert; the progress dialog is closed on this
                // path and on the path below.
                if (result == null) {
                    ProgressDialogHelper.dismissProgressDialog()
                    this@EnterPinFragment2.showAlertDialog(R.string.not_connected_server_error)
                    return null
                }
                ProgressDialogHelper.dismissProgressDialog()
                // A missing body gets the server-error alert. A body with a failed status gets the
                // try-again dialog.
                if (result.body != null) {
                    if (result.isOk()) {
                        val username = (result.body as EmailRegistrationResponse).username
                        val token = (result.body as EmailRegistrationResponse).deviceToken
                        Logger.info(EnterPinFragment2.logTag(), "x_access_token received")
                        ZangiEngine.getInstance().getProfileService().setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", token)
                        clearSavedRegistration()
                        var listener = screenListener
                        if (listener != null) {
                            // Passes the returned username in the slot where restoreRegistration
                            // passes phoneNumber.
                            listener.setUserData(regionCode, countryCode, countryName, username!!, email)
                        }
                        if (activity != null && !activity!!.isFinishing) {
                            screenListener?.showScreen(LoginActivity.LoginScreenType.REGISTER_OK)
                        }
                    } else {
                        if (activity != null) {
                            DialogUtils.showPositiveDialog(activity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    }
                } else {
                    this@EnterPinFragment2.showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        }
        // The argument order differs from checkPinCode: regionCode comes first and the pin sits
        // between udid and the e-mail.
        sociosService.requestSignInByEmail(regionCode, deviceModel!!, osVersion!!, appVersion!!,
            clientType!!, udid!!, pin, email, engineVersion!!, encodedLanguage!!, async)
    }

    /**
     * Only an exact length of four triggers a check, so a fifth character does nothing, and
     * deleting back to four characters triggers a new check.
     */
    private fun onPinEntered(text: String) {
        if (text.length == 4) {
            if (screenEnum == LoginActivity.LoginScreenType.Email) {
                verifyEmailPin(text)
            } else {
                verifyPhonePin(text)
            }
        }
    }

    /**
     * Resumes a stored e-mail registration when there is one. The literal "null" counts as missing
     * because Gson writes that text when onStop serializes a null registrationObject.
     */
    private fun restoreRegistration() {
        val service = Engine.getInstance().getProfileService()
        val json = service.getString("REGISTRATION_OBJACT", null as String?)
        if (!TextUtils.isEmpty(json) && json != "null") {
            val registrationModel = Gson().fromJson(json, RegistrationObject::class.java)
            userEmail = registrationModel.email ?: ""
            countryCode = registrationModel.countryCode ?: ""
            regionCode = registrationModel.countryIso ?: ""
            resendEnabled = registrationModel.isNewUser ?: true
            phoneNumber = registrationModel.userNumber ?: ""
            countryName = registrationModel.countryName ?: ""
            screenListener?.setUserData(regionCode, countryCode, countryName, phoneNumber, userEmail)
            // The saved timer value is the remaining time in seconds
            val savedMillis = Engine.getInstance().getProfileService().getString("KILL_TIMER_TIME", null as String?)
            // For example, a saved "45" gives a countdown of 45000 ms.
            pinTimerMillis = if (savedMillis.isNullOrEmpty()) null else (savedMillis.toLong() * 1000L)
            startTimer(TimerType.PIN_SMS)
        } else {
            // With nothing stored, the timer starts at once and a new e-mail code is requested; if
            // that request succeeds, the task starts the timer again.
            startTimer(TimerType.PIN_SMS)
            registerEmail(userEmail, regionCode)
        }
    }

    /**
     * Collects the values that both verify requests send. The UDID is generated once and saved, so
     * later runs reuse it; appVersion and clientType are fixed values.
     */
    private fun initDeviceInfo() {
        var id = settings.getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (id == null) {
            id = java.util.UUID.randomUUID().toString()
            settings.setString("PHONE_UDID.com.beint.zangi.core.c.b", id, true)
        }
        udid = id
        deviceModel = Build.MANUFACTURER + " " + Build.DEVICE
        osVersion = Build.VERSION.RELEASE
        appVersion = "2.3.4"
        engineVersion = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
        clientType = "2"
        deviceModelSdk = DeviceManager.modelSDKString
        registrationId = ZangiEngine.getInstance().getProfileService().getString(PreferenceKeys.REGISTRATION_ID_KEY, "")
        // savedLanguage is URL-encoded as UTF-8 here, before it is passed to the request.
        encodedLanguage = URLEncoder.encode(savedLanguage, "UTF-8")
    }

    private fun cancelTimer() {
        countDownTimer?.cancel()
    }

    /**
     * Clears both the in-memory object and the two stored keys, so restoreRegistration takes its
     * fresh-request branch next time.
     */
    fun clearSavedRegistration() {
        registrationObject = null
        Engine.getInstance().getProfileService().setString("REGISTRATION_OBJACT", null as String?, true)
        Engine.getInstance().getProfileService().setString("KILL_TIMER_TIME", null as String?, true)
    }
    /**
     * Arguments are read and device info is gathered before super.onCreate. SCREENENUM equal to 1
     * selects Phone; any other value, including a missing key that reads as 0, selects Email.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val args = arguments
        if (args != null) {
            regionCode = args.getString("regionCode") ?: ""
            countryCode = args.getString("countryCode") ?: ""
            countryName = args.getString("countryName") ?: ""
            phoneNumber = args.getString("userNumber") ?: ""
            userEmail = args.getString("userEmail") ?: ""
            password = args.getString("password") ?: ""
            screenEnum = if (args.getInt("SCREENENUM") == 1)
                LoginActivity.LoginScreenType.Phone
            else
                LoginActivity.LoginScreenType.Email
        } else {
            screenEnum = LoginActivity.LoginScreenType.Email
        }
        initDeviceInfo()
        super.onCreate(savedInstanceState)
    }

    /**
     * Builds the screen inside an AppCompatActivity host, which the casts below require. In the
     * Email flow it restores or starts a registration. In the Phone flow it only requests a verify
     * code and does not start the timer.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = EnterPinScreenView(context)
        (activity as androidx.appcompat.app.AppCompatActivity).setSupportActionBar(rootView.toolBar)
        (activity as androidx.appcompat.app.AppCompatActivity).getSupportActionBar()?.setDisplayShowHomeEnabled(true)
        (activity as androidx.appcompat.app.AppCompatActivity).getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        (activity as androidx.appcompat.app.AppCompatActivity).getSupportActionBar()?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back_blue))
        rootView.enterPinCode.addTextChangedListener(pinTextWatcher)
        if (screenEnum == LoginActivity.LoginScreenType.Email) {
            rootView.changeNumber.text = context?.getString(R.string.change_email)
            restoreRegistration()
        } else {
            requestVerifyCode(phoneNumber, countryCode, regionCode)
            rootView.changeNumber.text = context?.getString(R.string.change_number)
        }
        rootView.changeNumber.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                screenListener?.changeNumberOrEmailInFromPinScreen()
            }
        })
        rootView.infoText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                sendInvitationByEmail("support@messenger.example", context)
            }
        })
        // The resend button hides itself, shows the timer label and requests a new e-mail code;
        // the countdown restarts only once that request succeeds.
        rootView.recentButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                rootView.infoText.setText("")
                rootView.timerText.setVisibility(View.VISIBLE)
                rootView.infoText.setText(context?.getString(R.string.send_pin_code_reg_when_email_true_sub_title))
                rootView.recentButton.setVisibility(View.GONE)
                registerEmail(userEmail, regionCode)
            }
        })
        setHasOptionsMenu(true)
        return rootView
    }


    /**
     * Maps the toolbar's home arrow to the activity's back handling and passes other items to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item != null && item.itemId == android.R.id.home) {
            activity?.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Saves the registration JSON and the text the timer label shows at that moment, so that
     * restoreRegistration can rebuild both.
     */
    override fun onStop() {
        super.onStop()
        savedRegistrationJson = Gson().toJson(registrationObject)
        // Keep the previously stored registration when the current one is missing or incomplete
        if (!TextUtils.isEmpty(savedRegistrationJson) && savedRegistrationJson!!.contains("null")) {
            savedRegistrationJson = Engine.getInstance().getProfileService().getString("REGISTRATION_OBJACT", null as String?)
        }
        Engine.getInstance().getProfileService().setString("REGISTRATION_OBJACT", savedRegistrationJson, true)
        // Saves the label as it is displayed, and restoreRegistration multiplies that value by
        // 1000; a label showing "37" resumes at 37000 ms.
        Engine.getInstance().getProfileService().setString("KILL_TIMER_TIME", rootView.timerText.text.toString(), true)
    }

    /**
     * Shows the progress dialog before checking the arguments. The task closes the dialog in
     * onPostExecute, and it runs on the application executor.
     */
    private fun registerEmail(email: String?, regionCode: String?) {
        if (activity != null && !activity!!.isFinishing) {
            ProgressDialogHelper.showProgress(activity, "", resources.getString(R.string.progress_text_set_verify), true)
        }
        if (email != null && regionCode != null) {
            val task = EmailRegistrationTask(this, email, regionCode)
            task.executeOnExecutor(MainApplication.getExecutor())
        }
    }

    /**
     * Sends the device's default language code with the request. The callback is null, so no reply
     * is handled here.
     */
    private fun requestVerifyCode(phoneNumber: String?, countryCode: String?, regionCode: String?) {
        val default = Locale.getDefault()
        val lang = default.language
        sociosService.getVerify(phoneNumber, countryCode, lang, regionCode, false, null)
    }

    /**
     * PIN_SMS runs for pinTimerMillis, or 90000 ms when that is null; other types run for 20000
     * ms, ticking each second. The labels are set before the timer starts. When a PIN_SMS
     * countdown ends, the screen switches to the RESENDCODE state.
     */
    private fun startTimer(timerType: TimerType) {
        cancelTimer()
        val millis = if (timerType == TimerType.PIN_SMS) (pinTimerMillis ?: 90000L) else 20000L
        updateInfoForType(timerType, millis)
        val timerText = rootView.timerText

        countDownTimer = object : VerifyCountDownTimer(timerType, millis, 1000L, timerText, "") {
            override fun onFinished(obj: Any) {
                this.cancel()
                if (obj is TimerType) {
                    when (obj) {
                        TimerType.PIN_SMS -> this@EnterPinFragment2.updateInfoForType(TimerType.RESENDCODE, 0L)
                        else -> Unit
                    }
                }
                Logger.info(logTag(), "REGISTRATION verifyCountDownTimer finalDialog()")
            }
        }
        countDownTimer?.start()
        showKeyboard(rootView.enterPinCode)
    }

    /**
     * Does nothing once the activity is gone or finishing. The seconds shown are the whole seconds
     * in millis, so 90000 ms shows "90".
     */
    private fun updateInfoForType(timerType: TimerType, millis: Long) {
        val seconds = millis / 1000L
        if (activity == null || activity!!.isFinishing) return

        when (timerType) {
            TimerType.PIN_SMS -> {
                infoTitle = String.format(
                    MainApplication.getMainContext().getString(R.string.send_pin_code_reg_when_email_true_title),
                    userEmail
                )
                rootView.infoText.text = MainApplication.getMainContext().getString(R.string.send_pin_code_reg_when_email_true_sub_title)
                rootView.changeNumber.setText(R.string.change_email)
                // The '+' marks where the e-mail starts in the title; it is removed and that part highlighted
                val startIndex = infoTitle.indexOf('+')
                infoTitle = infoTitle.replace("+", "")
                val endIndex = startIndex + userEmail.length
                rootView.infoTextTitleText.text = buildHighlightedText(infoTitle, startIndex, endIndex)
                rootView.timerText.text = seconds.toString()
                rootView.infoTextTitleText.visibility = View.VISIBLE
                rootView.infoText.visibility = View.VISIBLE
                rootView.timerText.visibility = View.VISIBLE
            }
            // Hides the countdown and shows the resend button; the button's handler puts the
            // screen back into its waiting state.
            TimerType.RESENDCODE -> {
                rootView.timerText .visibility = View.INVISIBLE
                rootView.infoText.text = context?.getString(R.string.resend_code_text_sub_title)
                rootView.recentButton.visibility = View.VISIBLE
            }
            // Hides the title, the timer and the change link, leaving only the info text and the
            // pin field.
            TimerType.PIN_LIMIT_REACHED -> {
                rootView.infoTextTitleText.visibility = View.GONE
                rootView.timerText.visibility = View.GONE
                rootView.changeNumber.visibility = View.GONE
            }
        }
    }

    /**
     * Styles text only when both bounds are given and end is within the text length. It enlarges
     * that range by 1.1 times and colours it with the app's main colour; otherwise the text comes
     * back unstyled.
     */
    private fun buildHighlightedText(text: String, start: Int?, end: Int?): SpannableString {
        val spannable = SpannableString(text)
        if (start != null && end != null && end <= spannable.length) {
            spannable.setSpan(RelativeSizeSpan(1.1f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            val color = ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)
            spannable.setSpan(ForegroundColorSpan(color), start, end, 0)
        }
        return spannable
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    enum class TimerType { PIN_SMS, RESENDCODE, PIN_LIMIT_REACHED }

    /**
     * Requests an e-mail verification code off the main thread. It holds the fragment only through
     * a weak reference, and every use of the fragment afterwards allows for it being gone.
     */
    class EmailRegistrationTask(
        parent: EnterPinFragment2,
        private val email: String?,
        private val regionCode: String
    ) : AsyncTask<Void, Void, ServiceResult<String>>() {

        private val parentRef = WeakReference(parent)

        /**
         * Runs on the executor thread and performs the blocking HTTP validation for the e-mail and
         * region.
         */
        override fun doInBackground(vararg params: Void?): ServiceResult<String> {
            return ZangiHTTPServices.getInstance().validateByEmail(email, regionCode, false)
        }

        /**
         * Always closes the progress dialog that registerEmail opened. On success it restarts the
         * PIN_SMS countdown and records a RegistrationObject that uses the e-mail in two fields.
         * On failure it shows the server's message if there is one; otherwise it shows the generic
         * alert and stops the countdown.
         */
        override fun onPostExecute(result: ServiceResult<String>?) {
            super.onPostExecute(result)
            ProgressDialogHelper.dismissProgressDialog()
            val parent = parentRef.get()
            if (result != null && result.isOk) {
                parent?.startTimer(TimerType.PIN_SMS)
                parent?.let {
                    it.registrationObject = RegistrationObject(null, email, email, it.countryCode, regionCode, it.resendEnabled, it.countryName)
                }
            } else {
                if (parent != null) {
                    if (result?.message != null) {
                        DialogUtils.showMessageTextDialog(parent.context, result.message, false)
                    } else {
                        parent.showAlertDialog(R.string.not_connected_server_error)
                        parent.cancelTimer()
                    }
                }
            }
        }
    }
}
