/*
 * Runs the PIN step of registration: it shows which phone number or email the code went to, runs a
 * countdown, and takes a four-character PIN that is typed in or found automatically in an SMS
 * broadcast, a call broadcast or the call log. A typed PIN goes to email sign-in or to the
 * server's check-pin call, and check-pin may be followed by verifyPin, depending on the screen
 * stage and AppConstants.vibrationEnabled. On success the host activity moves to a success screen.
 * Progress is kept in the profile service under REGISTRATION_OBJACT and KILL_TIMER_TIME: onStop
 * writes it, onCreateView reads it back, and startRecordVideo clears it. setupViews must fill the
 * device fields before any request, because checkPin and verifyPin send nothing while one of them
 * is null.
 */
package com.zalrebex.zangi.screens.register

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.CallLog
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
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
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.ui.EnterPinUI
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.VerifyCountDownTimer
import com.google.gson.Gson

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Locale
import java.util.UUID

/**
 * The host activity is cast to RegistrationActivity in onCreate and in getRegistrationHost, so
 * this fragment only works when that activity is its host.
 */
class EnterPinFragment : BaseCallScreenFragment() {
    private val logTag4 = EnterPinFragment::class.java.canonicalName
    /**
     * The phone identifier that is formatted into the titles and sent with every check and verify
     * request. It comes from the host, or from the saved snapshot when one is restored.
     */
    private var userId: String? = null
    private var userEmail: String? = null
    /**
     * Holds the host's isNewUser value. For the phone flow, onCreateView asks the server for a new
     * code only when this is false.
     */
    private var isNewUser: Boolean? = false
    private var countryCode: String? = null
    private var countryIso: String? = null
    private var pinLayout: EnterPinUI? = null
    private var verifyToken: String? = null
    /**
     * A random UUID that is created on the first run and kept in settings, so every later
     * registration attempt on this device sends the same value.
     */
    private var deviceUdid: String? = null
    private var deviceModel: String? = null
    private var appVersion: String? = null
    private var platformType: String? = null
    private var osVersion: String? = null
    private var engineUrl: String? = null
    private var encodedUserAgent: String? = null
    private var modelSdkString: String? = null
    private var engineSetting: String? = null
    /**
     * The JSON of savedState that onStop builds. It is used only for the write to the profile
     * service.
     */
    private var savedStateJson:String?=null
    /**
     * A snapshot of the host's registration values. It is set after a code request succeeds,
     * either in resendEmailCode or in VerifyCallback, and startRecordVideo resets it to null. When
     * it is null, onStop keeps the snapshot already stored.
     */
    private var savedState:RegistrationObject?=null
    /**
     * The length of the SMS countdown after a restore, in milliseconds. It is taken from the timer
     * text that onStop saved, for example "42" gives 42000. When it is null, startCountdown uses
     * 90 seconds.
     */
    private var killTimerMillis:Long? = null
    private var registrationActivity: RegistrationActivity? = null


    /**
     * Set when the connection drops or a check-pin reply arrives while offline. On reconnect,
     * observeConnectivity replays pendingPin if this is set.
     */
    private var pendingVerify: Boolean = false
    /**
     * The last four-character PIN that onPinEntered received. Automatic candidates from SMS, calls
     * or the call log are never stored here.
     */
    private var pendingPin: String? = null

    private var pinEditText: EditText? = null
    private var infoText: TextView? = null
    private var subTitleText: TextView? = null
    private var timerText: TextView? = null
    private var changeNumberText: TextView? = null
    /**
     * The visible PIN countdown. startCountdown replaces it, and VerifyCallback cancels it before
     * each code request.
     */
    private var verifyTimer: CountDownTimer? = null
    // we are using this button to send email
    private var sendEmailButton: TextView? = null
    /**
     * Asks the server for the code again as a voice call, through audioClickListener.
     */
    private var sendAudioButton: TextView? = null
    private var titleText: String? = null
    private var secondaryText: String? = null
    private var tooManyAttemptsText: TextView? = null

    /**
     * Both receivers are registered on registrationActivity, so they must be unregistered on that
     * same activity. Setting a field back to null is what lets it be registered again.
     */
    private var callReceiver: BroadcastReceiver? = null
    private var smsReceiver: BroadcastReceiver? = null
    private var readPhoneTimer: CountDownTimer? = null
    private val pinTimeoutMillis: Long = 90 * 1000
    /**
     * How long the call-log poll has left. Each tick lowers it and nothing in this file raises it,
     * so a poll started again runs only for what was left of the first 90 seconds.
     */
    private var readPhoneElapsed: Long = pinTimeoutMillis
    private val readPhoneTickMillis: Long = 5000
    /**
     * Candidates the server answered with a non-OK result. The call-log poll skips these numbers
     * so that it does not send the same rejected value on every tick.
     */
    private val checkedNumbers = ArrayList<String>()

    /**
     * showPinState has a branch for each of these stages. PIN_SMS gets a long countdown, the audio
     * stages get a 20-second one, and when any countdown except PIN_LIMIT_REACHED ends, the screen
     * falls back to PIN_AUDIO_INFO.
     */
    enum class PinStage {
        PIN_SMS,
        PIN_AUDIO_INFO,
        PIN_LIMIT_REACHED,
        PIN_AUDIO_TIME,
        PIN_AUDIO_CALL
    }

    /**
     * Chooses where to go back to by the label on changeNumberText, which showPinState sets to
     * change_email in the email stages. The saved snapshot is cleared first, so the abandoned
     * attempt is not restored later.
     */
    private val backClickListener = View.OnClickListener {
        startRecordVideo()
        if(changeNumberText!!.text == getString(R.string.change_email)) {
            registrationActivity?.onEmailSignIn(RegistrationActivity.ScreenStage.BACK_TO_EMAIL)
        } else {
            getRegistrationHost()?.forgotBtnClickToBack(true)
            registrationActivity?.onEmailSignIn(RegistrationActivity.ScreenStage.BACK_TO_PHONE)
        }
    }
    /**
     * The same button does three things, chosen by its current label: resend the email code,
     * return to email sign-in, or open a support email. If the label matches none of these, a
     * click does nothing.
     */
    private val resendClickListener = View.OnClickListener {
        startRecordVideo()
        if(sendEmailButton?.text == getString(R.string.resend_code)) {
            resendEmailCode(getRegistrationHost()?.getUserEmail(), getRegistrationHost()?.getCountryIso())
        } else if(sendEmailButton?.text == getString(R.string.email_sign_in)) {
            registrationActivity?.onEmailSignIn(RegistrationActivity.ScreenStage.BACK_TO_EMAIL)
        } else if (sendEmailButton?.text == getString(R.string.send_email)) {
            sendSupportEmail()
        }
    }
    /**
     * Asks for the code as a voice call and shows a progress dialog. The reply starts a 20-second
     * PIN_AUDIO_TIME countdown.
     */
    private val audioClickListener = View.OnClickListener { requestPin(PinStage.PIN_AUDIO_TIME, true) }
    
    /**
     * Runs after every edit. onPinEntered ignores any text that is not exactly four characters
     * long.
     */
    private val pinTextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            onPinEntered(s.toString())
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }

    private val spanCallback = object : ClickableSpan() {
        override fun onClick(textView: View) {
            Logger.info(logTag4, "REGISTRATION spanCallback onClick()")
            getRegistrationHost()?.goBackTo(RegistrationActivity.StackEnum.ENTER_USER_ID)
        }

        override fun updateDrawState(textPaint: TextPaint) {
            super.updateDrawState(textPaint)
            textPaint.isUnderlineText = false
        }
    }

    /**
     * Does nothing while AppConstants.isOnline is false. In that case the receivers and the
     * call-log poll stay active.
     */
    private fun releaseReceivers() {
        if (!AppConstants.isOnline) {
            return
        }

        unregisterCallReceiver()
        unregisterSmsReceiver()
        cancelReadPhoneTimer()
    }

    /**
     * Setting the field to null lets startReadPhoneTimer create a new timer. The new timer starts
     * from readPhoneElapsed, so it continues the first window and does not begin a fresh 90
     * seconds.
     */
    @Synchronized
    private fun cancelReadPhoneTimer() {
        if (readPhoneTimer != null) {
            readPhoneTimer?.cancel()
            readPhoneTimer = null
        }
    }

    /**
     * Only cancels the timer and leaves the field set. startCountdown then overwrites the field
     * with a new timer.
     */
    private fun cancelVerifyTimer() {
        verifyTimer?.cancel()
    }

    /**
     * Returns at once when no receiver is registered, so it can be called more than once, as
     * releaseReceivers does.
     */
    @Synchronized
    private fun unregisterCallReceiver() {
        val r = callReceiver ?: return
        registrationActivity?.unregisterReceiver(r)
        callReceiver = null
    }

    @Synchronized
    private fun unregisterSmsReceiver() {
        val r = smsReceiver ?: return
        registrationActivity?.unregisterReceiver(r)
        smsReceiver = null
    }

    /**
     * Enlarges and colours the characters from `from` up to, but not including, `to`. For example,
     * in "Code sent to +123" with userId "123", the '+' is at index 13 and `to` is 13+3+1=17,
     * which is the full length of the text. When either bound is null or `to` is past the end, the
     * text is returned unstyled.
     */
    private fun highlightRange(text: String?, from: Int?, to: Int?): SpannableString {
        val spannableString = SpannableString(text)
        if (from != null && to != null && to <= spannableString.length) {
            spannableString.setSpan(RelativeSizeSpan(1.1f), from, to, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_color)), from, to, 0)
        }

        return spannableString
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Reads the "email" argument, but onCreateView overwrites it with the host's value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registrationActivity = activity as RegistrationActivity?
        if (arguments != null) {
            userEmail = arguments!!.getString("email")
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment has no context of its own yet.
        pinLayout = if (context != null) EnterPinUI(context!!) else EnterPinUI(MainApplication.getMainContext())
        userId = getRegistrationHost()?.getUserID()
        userEmail = getRegistrationHost()?.getUserEmail()
        countryCode = getRegistrationHost()?.getCountryCode()
        countryIso = getRegistrationHost()?.getCountryIso()
        setupViews()
        isNewUser = getRegistrationHost()?.isNewUser()
        // Gson writes a null snapshot as the text "null", so that text is treated the same as no
        // saved registration.
        val restoreObject = Engine.getInstance().profileService.getString("REGISTRATION_OBJACT", null)
        if (!TextUtils.isEmpty(restoreObject) && restoreObject!="null") {
            val obj1 = Gson().fromJson(restoreObject, RegistrationObject::class.java)
            userId = obj1.userId
            userEmail = obj1.email
            countryCode = obj1.countryCode
            countryIso = obj1.countryIso
            isNewUser = obj1.isNewUser
            var userNumber = obj1.userNumber
            var userCountryName = obj1.countryName
            // Pushes every restored value back into the host, because later steps such as
            // requestPin, the email calls and showPinState read them from the host and not from
            // these fields.
            getRegistrationHost()?.setUserNumber(userNumber)
            getRegistrationHost()?.setUserEmail(userEmail)
            getRegistrationHost()?.setCountryCode(countryCode)
            getRegistrationHost()?.setCountryIso(countryIso)
            getRegistrationHost()?.setIsNewUser(isNewUser)
            getRegistrationHost()?.setCountryName(userCountryName)
            getRegistrationHost()?.setIsGeneratedPassword(true)

            if (!userEmail.isNullOrEmpty()) {
                // The restored stage decides which requests onPinEntered uses and which texts
                // showPinState shows: email sign-in when an email was saved, check-pin otherwise.
                registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.ScreenStage.BACK_TO_EMAIL)
            } else {
                registrationActivity?.setRegCurrentScreenEnum(RegistrationActivity.ScreenStage.BACK_TO_PHONE)
            }
            // The saved text is a number of seconds from timerText. An empty value falls back to
            // the default length in startCountdown.
            val killTime = Engine.getInstance().profileService.getString("KILL_TIMER_TIME", null)
            if(!TextUtils.isEmpty(killTime)){
                killTimerMillis = killTime?.toLong()!! * 1000
            } else{
                killTimerMillis = null
            }
            // A restored attempt does not ask for a new code. It only restarts the countdown with
            // the time that was left.
            startCountdown(PinStage.PIN_SMS)
        } else if(registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.ScreenStage.ENTER_PIN_FOR_EMAIL
                && registrationActivity?.getRegCurrentScreenEnum() != RegistrationActivity.ScreenStage.BACK_TO_EMAIL
                && !(isNewUser as Boolean))
        {
            // For an existing user on the phone flow, a fresh SMS code is requested without a
            // progress dialog.
            requestPin(PinStage.PIN_SMS, false)
        } else if (getRegistrationHost()?.getForgotBtnClickToBack()!!) {
            // After coming back from the forgot path, the email code is sent again. The host's
            // email and country ISO must be non-null at this point.
            startCountdown(PinStage.PIN_SMS)
            resendEmailCode(getRegistrationHost()?.getUserEmail()!!, getRegistrationHost()?.getCountryIso()!!)
        } else {
            startCountdown(PinStage.PIN_SMS)
        }
        // Registered once per view creation. onDestroy removes both observers.
        observeConnectivity()
        return pinLayout
    }

    /**
     * Clears the pending retry and releases the detection receivers. releaseReceivers skips this
     * while offline.
     */
    override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserverFromAll(this)
        pendingVerify = false
        pendingPin = null
        releaseReceivers()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Saves the current snapshot and the countdown text, so that a view recreated later in
     * onCreateView resumes where this one stopped.
     */
    override fun onStop() {
        super.onStop()
        savedStateJson = Gson().toJson(savedState)
        // Gson turns a null savedState into "null". In that case the previously stored snapshot is
        // written back, so it is not lost.
        if(!TextUtils.isEmpty(savedStateJson) && savedStateJson.equals("null")){
            savedStateJson = Engine.getInstance().profileService.getString("REGISTRATION_OBJACT", null)
        }
        Engine.getInstance().profileService.setString("REGISTRATION_OBJACT", savedStateJson,true)
        // Writes the seconds currently shown. In PIN_AUDIO_INFO the timer text is empty, so a
        // restore then uses the full 90 seconds.
        Engine.getInstance().profileService.setString("KILL_TIMER_TIME", timerText?.text.toString(),true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Puts the layout back 80 dp from the top after every layout pass, for example when the
        // keyboard changes the size.
        pinLayout?.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            pinLayout?.y = dpToPx(80).toFloat()
        }
    }

    /**
     * Calls the host with !!, so it must run while the fragment is attached. It runs before the
     * restore logic in onCreateView, which is why the titles here still use the host's userId.
     */
    private fun setupViews() {
        getRegistrationHost()!!.setTitle(R.string.title_enter_pin)
        getRegistrationHost()!!.setToolbarVisibility(true)
        getRegistrationHost()!!.setBackIconVisibility(true)

        // The first run stores a new UUID under this key. Every later call finds it and sends the
        // same value.
        var devUdid =  getSettings().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (devUdid == null) {
            val uuidString = UUID.randomUUID().toString()
            getSettings().setString("PHONE_UDID.com.beint.zangi.core.c.b", uuidString, true)
            devUdid = uuidString
        }
        deviceUdid = devUdid

        try {
            deviceModel = Build.MANUFACTURER + " " + Build.DEVICE
            osVersion = Build.VERSION.RELEASE
            appVersion = "2.3.4"
            engineUrl = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
            platformType = "2"
            modelSdkString = DeviceManager.modelSDKString
            engineSetting = ZangiEngine.getInstance().profileService.getString(PreferenceKeys.REGISTRATION_ID_KEY, "")
            // Sends the URL-encoded savedLanguage in the field passed as the user agent. If
            // encoding throws, this field stays null and check and verify show only a toast.
            encodedUserAgent = URLEncoder.encode(savedLanguage, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(logTag4, e.toString())
        }

        // Both strings are rebuilt in showPinState, so these first values matter only until a
        // stage is shown.
        titleText = resources.getString(R.string.send_pin_code_reg_title).format(userId)
        secondaryText = resources.getString(R.string.check_phone_number_title).format(userId)
        pinEditText = pinLayout!!.findViewById<View>(R.id.pin_code) as EditText
        pinEditText!!.addTextChangedListener(pinTextWatcher)
        // letterSpacing exists only from Lollipop on. Older devices show the PIN without the extra
        // spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pinEditText!!.letterSpacing = 0.5f
        }
        pinEditText!!.hint = "----"
        infoText = pinLayout!!.findViewById<View>(R.id.info_text) as TextView
        subTitleText = pinLayout!!.findViewById<View>(R.id.registration_pin_sub_title) as TextView
        timerText = pinLayout!!.findViewById<View>(R.id.timer_text) as TextView
        timerText?.visibility = View.VISIBLE
        changeNumberText = pinLayout!!.findViewById<View>(R.id.change_number_textview) as TextView
        sendEmailButton = pinLayout!!.findViewById(R.id.send_email_btn)
        sendAudioButton = pinLayout!!.findViewById(R.id.send_audio_pin_btn)
        tooManyAttemptsText = pinLayout!!.findViewById<View>(R.id.to_manyAttemps_textView) as TextView
        sendEmailButton!!.setOnClickListener(resendClickListener)
        sendAudioButton!!.setOnClickListener(audioClickListener)
        changeNumberText!!.setOnClickListener(backClickListener)
    }

    /**
     * Registers at most one call receiver. The receiver treats an incoming number longer than four
     * characters as a PIN candidate and checks it with the voice flag set and with no failure
     * dialog.
     */
    @Synchronized
    private fun registerCallReceiver() {
        if (callReceiver != null) {
            return
        }
        callReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val num = intent.getStringExtra("com.zalrebex.sociosnetwork.PHONE_NUMBER_FOR_LOGIN")
                Logger.info("CALL_RECEIVER", "INCOMING_CALL_NUMBER_FROM_RECEIVER ==== $num")
                if (num != null && num.length > 4) {
                    checkPin(num, false, true, true)
                }
            }
        }
        registrationActivity?.let {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
            it.registerReceiver(callReceiver, IntentFilter("com.zalrebex.sociosnetwork.CALLING_PHONE_NUMBER_FOR_LOGIN"), Context.RECEIVER_NOT_EXPORTED)
        }
        Logger.info(logTag4, "CALL Receiver registered")
    }

    /**
     * Registers at most one SMS receiver. For example, the text "Code: 1234 " gives "1234", while
     * a text that ends in ':' or has no ':' is ignored.
     */
    @Synchronized
    private fun registerSmsReceiver() {
        if (smsReceiver != null) return
        smsReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val fullText = intent.getStringExtra("com.zalrebex.sociosnetwork.generic_sms_text")
                if (fullText != null) {
                    // The lower-cased copy is used only to look for ':'. The PIN is cut from the
                    // original text.
                    val code = fullText.toLowerCase();
                    // the pin is the text after the first ':'
                    if (code.contains(":") && !fullText.endsWith(":")) {
                        val text = fullText.substring(fullText.indexOf(":") + 1)
                        val res = text.trim { it <= ' ' }
                        checkPin(res, false, true, false)
                    }
                }
            }
        }
        registrationActivity?.let {
            it.registerReceiver(smsReceiver, IntentFilter("com.zalrebex.sociosnetwork.generic_sms_receiver"), Context.RECEIVER_NOT_EXPORTED)
        }
        Logger.info(logTag4, "SMS Receiver registered")
    }

    /**
     * When the connection comes back, the last typed PIN is sent again, but only if a failure or
     * an offline reply came first. pendingVerify stays set after the replay.
     */
    private fun observeConnectivity() {
        NotificationCenter.addObserver(this, NotificationId.INTERNET_CONECTED) { args ->
            if (pendingVerify && pendingPin != null) {
                onPinEntered(pendingPin!!)
                pendingPin = null
            }
        }

        // The dropped connection is only recorded here. The retry happens in the INTERNET_CONECTED
        // observer.
        NotificationCenter.addObserver(this, NotificationId.INTERNET_CONECTION_FAILED) { _ ->
            pendingVerify = true
        }
    }

    /**
     * Signs in with the emailed code. The request is not sent, and a server-error dialog is shown,
     * if the host has no country ISO or email, or if any device field from setupViews is null.
     */
    private fun requestEmailSignIn(pin: String) {
        val countryIso = getRegistrationHost()?.getCountryIso()
        val email = getRegistrationHost()?.getUserEmail()
        if (countryIso == null || osVersion == null || appVersion == null || platformType == null || deviceUdid == null || email == null || engineUrl == null || encodedUserAgent == null || deviceModel == null) {
            registrationActivity?.let {
                DialogUtils.showMessageDialog(it, R.string.not_connected_server_error, true)
            }
            return
        }

        getSociosService().requestSignInByEmail(countryIso, deviceModel!!, osVersion!!, appVersion!!, platformType!!, deviceUdid!!, pin, email, engineUrl!!, encodedUserAgent!!, object : ResultCallback {
            // Runs before the request: it locks the PIN field and shows a progress dialog when the
            // activity is still alive.
            override fun getResult(): Any? {
                pinEditText!!.isEnabled = false
                val errMsg = try {
                    resources.getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error(logTag4, e.message)
                    ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(logTag4, e.message)
                    ""
                }
                if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                    ProgressDialogHelper.showProgress(registrationActivity, "", errMsg, true)
                }
                return null
            }

            // On success, the deviceToken is stored as the identity password, the returned
            // username becomes the host's user number, the saved snapshot is cleared, and the
            // activity moves to HTTP_REGISTRATION_OK.
            override fun handleResult(result: ServiceResult<*>?): Any? {
                @Suppress("UNCHECKED_CAST")
                val emailResult = result as ServiceResult<EmailRegistrationResponse>
                pinEditText!!.isEnabled = true
                ProgressDialogHelper.dismissProgressDialog()
                if (emailResult.body != null) {
                    if (emailResult.isOk) {
                        val response: EmailRegistrationResponse = emailResult.body
                        val phone = response.username
                        val password = response.deviceToken
                        Logger.info(logTag4, "x_access_token received")
                        ZangiEngine.getInstance().profileService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", password)
                        getRegistrationHost()!!.setUserNumber(phone)
                        startRecordVideo()
                        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                            registrationActivity?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                        }
                    } else {
                        if (registrationActivity != null) {
                            DialogUtils.showPositiveDialog(registrationActivity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                }
                // This is true when the body is null or the result is not OK. On either failure,
                // automatic detection by SMS, call and call log starts.
                if (emailResult.body == null || emailResult.body != null && !emailResult.isOk) {
                    startAutoPinDetection()
                }
                return null
            }
        })
    }

    /**
     * Opens a mail app with a support draft whose body includes the user's number with a plus
     * sign. If no app can handle the mailto intent, an error dialog is shown.
     */
    private fun sendSupportEmail() {
        if (registrationActivity != null) {
            val pm = registrationActivity?.packageManager
            val mail = String.format(resources.getString(R.string.zangi_draft_email_text), resources.getString(R.string.user_id_with_plus).format(userId));
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("mailto:" + "support@messenger.example" + "?subject=" + resources.getString(R.string.zangi_draft_email_subject) + "&body=" + mail)
            if (pm != null && intent.resolveActivity(pm) != null) {
                startActivity(intent)
            } else {
                Logger.info(logTag4, "No Intent available to handle action")
                showErrorDialog(R.string.no_email_account_title, R.string.no_email_account_text)
            }
        }
    }

    /**
     * A blocking alert whose OK button goes back a screen. Without a context, only a toast is
     * shown.
     */
    private fun showInvalidNumberAlert() {
        val context = context
        if (context != null) {
            val builder = DialogUtils.createBuilder(context)
            builder.setTitle(context.resources.getString(R.string.titel_zangi))
            builder.setMessage(context.resources.getString(R.string.not_valid_number_message))
            builder.setCancelable(false)
            val ok = context.resources.getString(R.string.ok)
            ok.toUpperCase()
            builder.setPositiveButton(ok) { dialog, id -> goBack() }
            val dialog = builder.create()
            DialogUtils.setCurrentDialog(dialog)
            if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                dialog.show()
                // The width is set after show(), once the dialog has a window to size.
                dialog.window!!.setLayout(DialogUtils.getDialogWidth(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        } else {
            Toast.makeText(MainApplication.getMainContext(), MainApplication.getMainContext().resources.getString(R.string.not_valid_number_message), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts three ways of finding the PIN without typing: an SMS broadcast, a call broadcast and
     * the call-log poll. It does nothing while offline.
     */
    private fun startAutoPinDetection() {
        if (AppConstants.isOnline) {
            registerCallReceiver()
            registerSmsReceiver()
            startReadPhoneTimer()
        }
    }

    /**
     * Polls the call log every 5 seconds, starting at once, for an incoming call that could carry
     * the PIN. Only one poll runs at a time.
     */
    @Synchronized
    private fun startReadPhoneTimer() {
        if (readPhoneTimer != null) {
            return
        }
        readPhoneTimer = object : CountDownTimer(readPhoneElapsed, readPhoneTickMillis) {
            override fun onFinish() {
                Logger.info(logTag4, "Read phone number timer Finish")
            }

            override fun onTick(millisUntilFinished: Long) {
                Logger.info(logTag4, "Read phone number timer tick " + millisUntilFinished / 1000)
                readPhoneElapsed = millisUntilFinished
                // The window grows from the first start of the poll. For example, with 60000 ms
                // left, only calls from the last 30000 ms are accepted.
                val number = readRecentCallNumber(context, pinTimeoutMillis - millisUntilFinished)
                if (number != null && !checkedNumbers.contains(number)) {
                    // checkPin calls releaseReceivers, which stops this poll while online, so at
                    // most one candidate is sent in each detection round.
                    checkPin(number, false, true, true)
                }
            }
        }.start()
    }

    /**
     * OK only closes the dialog.
     */
    private fun showErrorDialog(titleResId: Int, messageResId: Int) {
        val onClickListener = DismissClickListener
        if (registrationActivity != null) {
            DialogUtils.showPositiveDialog(registrationActivity, titleResId, messageResId, R.string.ok, onClickListener, true)
        }
    }

    /**
     * Asks the server in the background to send the email code again. On success the SMS countdown
     * restarts and the host's values are saved in savedState for onStop. A non-OK reply shows the
     * server's message, and no reply shows the server-error dialog.
     */
    protected fun resendEmailCode(email: String?, countryIso: String?) {
        if (registrationActivity != null && !registrationActivity!!.isFinishing) {
            ProgressDialogHelper.showProgress(registrationActivity, "", resources.getString(R.string.progress_text_set_verify), true)
        }

        if (email == null || countryIso == null) {
            return
        }

        val task = object : AsyncTask<Void, Void, ServiceResult<String>>() {

            override fun doInBackground(vararg params: Void): ServiceResult<String> {
                return ZangiHTTPServices.getInstance().validateByEmail(email, countryIso, false)
            }

            override fun onPostExecute(result: ServiceResult<String>?) {
                super.onPostExecute(result)
                ProgressDialogHelper.dismissProgressDialog()
                if (result != null && result.isOk) {
                    startCountdown(PinStage.PIN_SMS)
                    savedState= RegistrationObject(getRegistrationHost()?.getUserNumber(), getRegistrationHost()?.getUserEmail(), getRegistrationHost()?.getUserID(), getRegistrationHost()?.getCountryCode(), getRegistrationHost()?.getCountryIso(), getRegistrationHost()?.isNewUser(), getRegistrationHost()?.getCountryName())
                } else if (result != null && !result.isOk) {
                    if (registrationActivity != null) {
                        DialogUtils.showMessageTextDialog(registrationActivity, result.message, false)
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                }
            }
        }
        // Runs on the application's own executor, not on the default serial executor of AsyncTask.
        task.executeOnExecutor(MainApplication.getExecutor())
    }

    /**
     * Sends the PIN together with the host's password to the verify endpoint. handleCheckPinResult
     * calls it when AppConstants.vibrationEnabled is false, so it follows a successful check-pin.
     */
    private fun verifyPin(verifyCode: String?, isAutoVerify: Boolean, isAutoAudio: Boolean) {
        if (countryCode == null) {
            countryCode = getRegistrationHost()?.getCountryCode()
        }

        if (countryIso == null) {
            countryIso = getRegistrationHost()?.getCountryIso()
        }

        // Every device field and both country values must be present. If any is missing, no
        // request is sent and only a toast is shown. As in checkPin, verifyToken may be sent as null.
        if (userId != null && verifyCode != null && deviceUdid != null && deviceModel != null && osVersion != null && appVersion != null && engineUrl != null && encodedUserAgent != null && platformType != null && modelSdkString != null && engineSetting != null && countryCode != null && countryIso != null) {
            getSociosService().setVerify(userId, getRegistrationHost()?.getPassword(), verifyCode, deviceUdid, deviceModel, osVersion, appVersion, engineUrl, encodedUserAgent, platformType, modelSdkString, engineSetting, isAutoAudio, verifyToken, countryCode, countryIso, true, object : ResultCallback {
                override fun getResult(): Any? {
                    val errMsg = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(logTag4, e.message)
                        ""
                    } catch (e: Resources.NotFoundException) {
                        Logger.error(logTag4, e.message)
                        ""
                    }
                    if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                        ProgressDialogHelper.showProgress(registrationActivity, "", errMsg, true)
                    }
                    return null
                }

                // An OK result that carries the message "ERROR: invalide verifycode" still counts
                // as a failure. Any other OK result records whether the PIN was found
                // automatically, clears the snapshot and moves on to a success screen.
                override fun handleResult(result: ServiceResult<*>?): Any? {
                    ProgressDialogHelper.dismissProgressDialog()
                    if (result != null) {
                        if (result.isOk) {
                            if (result.message != null && result.message == "ERROR: invalide verifycode") {
                                if (registrationActivity != null) {
                                    DialogUtils.showPositiveDialog(registrationActivity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                                }
                            } else {
                                registrationActivity?.setIsAutoPinSuccessful(isAutoVerify)
                                startRecordVideo()
                                var shown = false
                                // The auto-success screen is shown only for an automatically found
                                // PIN when the host is not in manual-password mode. In every other
                                // case, HTTP_REGISTRATION_OK is shown.
                                if (isAutoVerify) {
                                    if (!getRegistrationHost()!!.isPasswordManuallyMode()) {
                                        registrationActivity?.show(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                                        shown = true
                                    }
                                }
                                if (!shown) registrationActivity?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                            }
                        } else if (result.message != null && result.message == "Pin code is not valid") {
                            if (registrationActivity != null) {
                                DialogUtils.showPositiveDialog(registrationActivity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                            }
                        }
                    } else {
                        showAlertDialog(R.string.not_connected_server_error)
                    }
                    return null
                }
            })
        } else {
            showToastResAlt(R.string.not_connected_server_error)
        }
    }

    // Returns the number of the latest non-outgoing call if it came in within timerDue
    private fun readRecentCallNumber(context: Context?, timerDue: Long): String? {
        // Appending LIMIT to the default sort order, newest call first, returns a single row. For
        // example, an incoming call 40000 ms old with timerDue 30000 gives null. A missing
        // call-log permission or a null context is caught and also gives null.
        var number: String? = null
        try {
            val projection = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NORMALIZED_NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE)
            val cursor = context!!.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT 1")!!
            val idx1 = cursor.getColumnIndex(CallLog.Calls.NUMBER)
            val idx2 = cursor.getColumnIndex(CallLog.Calls.TYPE)
            val idx3 = cursor.getColumnIndex(CallLog.Calls.DATE)
            if (cursor.moveToNext()) {
                number = cursor.getString(idx1)
                val type = cursor.getString(idx2)
                val timespamp = cursor.getString(idx3)
                if (Integer.parseInt(type) != CallLog.Calls.OUTGOING_TYPE) {
                    val delta = System.currentTimeMillis() - java.lang.Long.valueOf(timespamp)
                    Logger.info(logTag4, "Read phone number last number delta " + delta + " timerDue " + timerDue)
                    if (delta > timerDue) {
                        number = null
                    }
                } else {
                    number = null
                }
            }
            cursor.close()
            return number
        } catch (se: SecurityException) {
            Logger.error(logTag4, se.message)
            return null
        } catch (e: Exception) {
            Logger.error(logTag4, e.message)
            return null
        }
    }

    /**
     * Releases the receivers and the poll first, so detection cannot send another candidate while
     * this request runs. showFailedDialog is true only for typed PINs, so rejected automatic
     * candidates fail without a dialog.
     */
    private fun checkPin(pin: String?, showFailedDialog: Boolean, isAutoPin: Boolean, isAutoAudio: Boolean) {
        releaseReceivers()

        Logger.info(logTag4, "Checking pin isAutoPin $isAutoPin isAutoAudio $isAutoAudio")

        if (countryCode == null) countryCode = getRegistrationHost()?.getCountryCode()
        if (countryIso == null) countryIso = getRegistrationHost()?.getCountryIso()

        // As in verifyPin, verifyToken is not required here and may be sent as null.
        if (userId != null && pin != null && deviceUdid != null && deviceModel != null && osVersion != null && appVersion != null && engineUrl != null && encodedUserAgent != null && platformType != null && modelSdkString != null && engineSetting != null && countryCode != null && countryIso != null) {
            getSociosService().checkPinCode(userId, pin, deviceUdid, deviceModel, osVersion, appVersion, engineUrl, encodedUserAgent, platformType, modelSdkString, engineSetting, isAutoAudio, verifyToken, countryCode, countryIso, true, object : ResultCallback {
                override fun getResult(): Any? {
                    pinEditText!!.isEnabled = false
                    val errMsg = try {
                        resources.getString(R.string.progress_text_set_verify)
                    } catch (e: IllegalStateException) {
                        Logger.error(logTag4, e.message)
                        ""
                    } catch (e: Resources.NotFoundException) {
                        Logger.error(logTag4, e.message)
                        ""
                    }
                    if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                        ProgressDialogHelper.showProgress(registrationActivity, "", errMsg, true)
                    }
                    return null
                }

                // If the network became inactive while the request was running, the reply is not
                // used. pendingVerify is set so that a reconnect resends the typed PIN.
                override fun handleResult(result: ServiceResult<*>?): Any? {
                    pinEditText!!.isEnabled = true
                    ProgressDialogHelper.dismissProgressDialog()

                    val networkService = Engine.getInstance().networkService
                    if (networkService.isActive) {
                        handleCheckPinResult(result, showFailedDialog, isAutoPin, pin, isAutoAudio)
                    } else {
                        showCustomToastRes(registrationActivity, R.string.not_connected)
                        pendingVerify = true
                    }
                    return null
                }
            })
        } else {
            showToastResAlt(R.string.not_connected_server_error)
        }
    }

    /**
     * An OK result is handled in one of two modes chosen by AppConstants.vibrationEnabled. When it
     * is false, verifyPin is called a second time. When it is true, the body is read as a
     * SignInResponse and sign-in finishes here without verifyPin.
     */
    private fun handleCheckPinResult(result: ServiceResult<*>?, showFailedDialog: Boolean, isAutoPin: Boolean, pin: String?, isAutoAudio: Boolean){
        if (result != null) {
            if (result.isOk) {
                if (result.message != null) {
                    // The server can report a wrong code inside an OK result. This case shows the
                    // failure dialog only for typed PINs.
                    if (result.message == "ERROR: invalide verifycode") {
                        if (showFailedDialog && registrationActivity != null) {
                            DialogUtils.showPositiveDialog(registrationActivity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                        }
                    } else {
                        if (!AppConstants.vibrationEnabled)
                            verifyPin(pin, isAutoPin, isAutoAudio)
                        else {
                            val resObj = result.body as SignInResponse
                            // This local value hides the verifyToken field and does not change it.
                            // The token is stored only as the identity password.
                            val verifyToken = resObj.accessToken
                            Logger.info(logTag4, "x_access_token received")
                            ZangiEngine.getInstance().profileService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", verifyToken)
                            if (resObj.virtualNetworkList != null && !resObj.virtualNetworkList!!.isEmpty()) {
                                getRegistrationHost()?.setVirtualNetworkList(resObj.virtualNetworkList)
                            }
                            if (registrationActivity != null && !registrationActivity!!.isFinishing) {
                                getRegistrationHost()?.setIsAutoPinSuccessful(isAutoPin)
                                startRecordVideo()
                                var shown = false
                                // The same choice as in verifyPin: auto-success only for an
                                // automatic PIN outside manual-password mode, otherwise
                                // HTTP_REGISTRATION_OK.
                                if (isAutoPin && getRegistrationHost() != null) {
                                    if (!getRegistrationHost()!!.isPasswordManuallyMode()) {
                                        getRegistrationHost()?.show(RegistrationActivity.StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                                        shown = true
                                    }
                                }
                                if (!shown) getRegistrationHost()?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                            }
                        }
                    }
                } else {
                    // An OK result without a message leads on only to verifyPin. When
                    // vibrationEnabled is true, this path does nothing.
                    if (!AppConstants.vibrationEnabled) {
                        verifyPin(pin, isAutoPin, isAutoAudio)
                    }
                }
            } else if (result.message == "Pin code is not valid") {
                if (showFailedDialog && registrationActivity != null) {
                    DialogUtils.showPositiveDialog(registrationActivity, R.string.verification_failed_title, R.string.verification_failed_message, R.string.button_try_again, null, true)
                }
            } else {
                showToastResAlt(R.string.not_connected_server_error)
            }
        } else {
            showToastResAlt(R.string.not_connected_server_error)
        }

        // Only candidates that got a non-OK reply go into checkedNumbers. A null reply is not
        // recorded, so the call-log poll may try the same number again.
        if (result == null || !result.isOk) {
            if (result != null && pin != null) {
                checkedNumbers.add(pin)
            }
        }
    }

    /**
     * Stores the PIN so it can be replayed after reconnecting. For example, five pasted characters
     * are ignored, and exactly four are sent to email sign-in in the email stages or to check-pin
     * otherwise.
     */
    private fun onPinEntered(pin: String) {
        if (pin.length == 4) {
            pendingPin = pin
            if (registrationActivity?.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.ENTER_PIN_FOR_EMAIL
                    || registrationActivity?.getRegCurrentScreenEnum()==RegistrationActivity.ScreenStage.BACK_TO_EMAIL)
            {
                requestEmailSignIn(pin)
            } else checkPin(pin, true, false, false)
        }
    }

    /**
     * Removes the stored snapshot and kill time and forgets savedState. Until onStop writes new
     * values, a recreated view starts a new attempt instead of restoring this one.
     */
    fun startRecordVideo() {
        Engine.getInstance().profileService.setString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().profileService.setString("KILL_TIMER_TIME", null, true)
        savedState = null
    }

    /**
     * Returns null once the fragment is detached, which is why most callers use ?. here.
     */
    fun getRegistrationHost(): RegistrationNavigator? {
        return if (activity != null) activity as RegistrationActivity else null
    }

    /**
     * PIN_SMS runs for killTimerMillis when a restore set it, otherwise for 90 seconds, and every
     * other stage runs for 20 seconds. killTimerMillis is set only in onCreateView, so later SMS
     * countdowns in the same view use the restored length again.
     */
    private fun startCountdown(pinSMS: PinStage) {
        cancelVerifyTimer()
        val countDownTime = if(pinSMS==PinStage.PIN_SMS) {
            killTimerMillis?:(90 * 1000L)
        } else 20*1000L
        showPinState(pinSMS, countDownTime)
        verifyTimer = object : VerifyCountDownTimer(pinSMS, countDownTime, 1000, timerText, "") {
            override fun onFinished(finishedObject: Any) {
                cancel()
                // When the fragment is detached, the end of the countdown changes no views.
                // Otherwise every stage except PIN_LIMIT_REACHED falls back to PIN_AUDIO_INFO.
                if (finishedObject is PinStage) {
                    if (getRegistrationHost() == null) return
                    when (finishedObject) {
                        PinStage.PIN_SMS -> showPinState(PinStage.PIN_AUDIO_INFO, 0)
                        PinStage.PIN_AUDIO_CALL, PinStage.PIN_AUDIO_INFO, PinStage.PIN_AUDIO_TIME -> showPinState(PinStage.PIN_AUDIO_INFO, 0)
                        else ->{}
                    }
                }
                Logger.info(logTag4, "REGISTRATION verifyCountDownTimer finalDialog()")
            }
        }
        verifyTimer!!.start()
        showKeyboard(pinEditText)
    }

    /**
     * voice is true for every stage except PIN_SMS. When vibrationEnabled is true, the host's user
     * number is sent instead of userId. Without a host, nothing is sent.
     */
    private fun requestPin(pinStage: PinStage, isVoiceStage: Boolean) {
        val voice: Boolean = pinStage != PinStage.PIN_SMS
        val number = if (AppConstants.vibrationEnabled) getRegistrationHost()?.getUserNumber() else userId
        val host = getRegistrationHost()
        host?.let {
            getSociosService().getVerify(number, host.getCountryCode(), Locale.getDefault().language, it.getCountryIso(), voice,
                    VerifyCallback(this, isVoiceStage, pinStage)
            )
        }
    }

    /**
     * Does nothing when the activity is gone or finishing, because every branch below changes
     * views with !!.
     */
    private fun showPinState(state: PinStage, millis: Long) {
        val seconds = millis/1000
        if (registrationActivity == null || registrationActivity!!.isFinishing) {
            return
        }
        when (state) {
            PinStage.PIN_SMS -> {
                // This first text is replaced a few lines below by the email or phone title, so
                // only the later highlight remains visible.
                titleText = (MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_call_title) ?: "").format(userId)
                var startIdx0 = titleText!!.indexOf('+')
                infoText?.text = highlightRange(titleText, startIdx0, startIdx0 + (userId?.length ?: 0) + 1)
                subTitleText?.text = MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_call_subtitle) ?: ""

                if (registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.ENTER_PIN_FOR_EMAIL
                        || registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.BACK_TO_EMAIL)
                {
                    titleText = (MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_when_email_true_title) ?: "").format(userEmail)
                    subTitleText!!.text = MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_when_email_true_sub_title)
                    changeNumberText!!.setText(R.string.change_email)
                    startIdx0 = titleText!!.indexOf('+')
                    titleText = titleText!!.replace("+", "")
                } else {
                    titleText = (MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_title) ?: "").format(userId)
                    subTitleText!!.text = MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_sub_title)
                    startIdx0 = titleText!!.indexOf('+')
                }
                // Email stages highlight the email's length, because the '+' was removed. Phone
                // stages add 1, so the highlight covers the '+' and the number.
                val endIdx0 = if(registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.ENTER_PIN_FOR_EMAIL || registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.BACK_TO_EMAIL) userEmail?.length ?: 0 else (userId?.length ?: 0) + 1
                infoText!!.text = highlightRange(titleText, startIdx0, startIdx0 + endIdx0)
                timerText!!.text = seconds.toString()
                infoText!!.visibility = View.VISIBLE
                subTitleText!!.visibility = View.VISIBLE
                timerText!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                sendAudioButton!!.visibility = View.GONE
            }
            PinStage.PIN_AUDIO_TIME -> {
                titleText = resources.getString(R.string.send_pin_code_reg_call_title).format(userId)
                val startIdx0 = titleText!!.indexOf('+')
                infoText!!.text = highlightRange(titleText!!, startIdx0, startIdx0 + (userId?.length ?: 0) + 1)
                subTitleText?.text = MainApplication.getMainContext()?.getString(R.string.send_pin_code_reg_call_subtitle)?: ""
                timerText!!.text = seconds.toString()
                timerText!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                sendAudioButton!!.visibility = View.GONE
            }
            PinStage.PIN_AUDIO_INFO -> {
                timerText!!.text = ""
                infoText!!.visibility = View.VISIBLE
                timerText!!.visibility =  View.GONE
                sendAudioButton!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                // The highlight prefers userId and falls back to userEmail. A value that contains
                // the text "null" is not highlighted here.
                secondaryText = resources.getString(R.string.check_phone_number_auto_call_title).format(userId)
                var startIdx0 = secondaryText!!.indexOf('+')
                if (userId != null && !userId!!.contains("null")) {
                    infoText?.text = highlightRange(secondaryText, startIdx0, startIdx0 + (userId?.length ?: 0) + 1)
                } else if (userEmail != null && !userEmail!!.contains("null")){
                    infoText?.text = highlightRange(secondaryText, startIdx0, startIdx0 + (userEmail?.length ?: 0))
                }
                subTitleText?.text = resources.getString(R.string.check_phone_number_auto_call_sub_title)

                 if (registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.ENTER_PIN_FOR_EMAIL
                    || registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.BACK_TO_EMAIL)
                {
                    sendAudioButton!!.visibility = View.GONE
                    sendEmailButton!!.visibility = View.VISIBLE
                    // This label makes resendClickListener send the email code again.
                    sendEmailButton!!.setText(R.string.resend_code)

                    secondaryText = resources.getString(R.string.resend_code_text_title).format(userEmail)
                    subTitleText?.text = resources.getString(R.string.resend_code_text_sub_title)
                    changeNumberText!!.setText(R.string.change_email)
                    startIdx0 = secondaryText!!.indexOf('+')
                    secondaryText = secondaryText!!.replace("+", "")
                } else {
                    sendAudioButton!!.visibility = View.GONE
                    sendEmailButton!!.visibility = View.VISIBLE

                    var tempNum: String? = null

                    // An empty userId means an email registration, so the email is shown and its
                    // '+' prefix is removed before the highlight.
                    if (userId.equals("")) {
                        tempNum = userEmail
                    } else {
                        tempNum = userId;
                    }
                    subTitleText?.text = resources.getString(R.string.send_pin_code_reg_when_audio_pin_false_sub_title)
                    secondaryText = resources.getString(R.string.send_pin_code_reg_when_audio_pin_false_title).format(tempNum)
                    startIdx0 = secondaryText!!.indexOf('+')
                    if (userId.equals("")) {
                        secondaryText = secondaryText?.replace("+", "")
                    }
                }
                val endIdx0 = if(registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.ENTER_PIN_FOR_EMAIL || registrationActivity!!.getRegCurrentScreenEnum() == RegistrationActivity.ScreenStage.BACK_TO_EMAIL) userEmail?.length ?: 0 else (userId?.length ?: 0) + 1
                infoText!!.text = highlightRange(secondaryText!!, startIdx0, startIdx0 + endIdx0)

            }
            PinStage.PIN_AUDIO_CALL -> {
                timerText!!.text = seconds.toString()
                timerText!!.visibility = View.VISIBLE
                sendEmailButton!!.visibility = View.GONE
                // This stage only makes another voice request with progress. The countdown that
                // follows comes from the reply in VerifyCallback.
                requestPin(PinStage.PIN_AUDIO_TIME, true)
            }
            // Hides everything except the PIN field. VerifyCallback then shows
            // tooManyAttemptsText.
            PinStage.PIN_LIMIT_REACHED -> {
                infoText!!.visibility = View.GONE
                timerText!!.visibility = View.GONE
                sendEmailButton!!.visibility = View.GONE
                sendAudioButton!!.visibility = View.GONE
                changeNumberText!!.visibility = View.GONE
            }
        }
        Logger.info(logTag4, "TIMER_TEXT = " + timerText!!.text.toString())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The callback for every code request. It keeps a reference to the fragment, reads its private
     * state directly and starts the next countdown when the reply arrives.
     */
    private class VerifyCallback(
            val fragment: EnterPinFragment,
            private val withProgress: Boolean,
            val pinStage: PinStage) : ResultCallback {
        override fun getResult(): Any? {
            var progressText = ""
            try {
                progressText = fragment.resources.getString(R.string.progress_text_get_verify)
            } catch (e: IllegalStateException) {
                Logger.error(fragment.logTag4, e.message)
            } catch (e: Resources.NotFoundException) {
                Logger.error(fragment.logTag4, e.message)
            }

            if (withProgress && fragment.registrationActivity != null && !fragment.registrationActivity!!.isFinishing) {
                ProgressDialogHelper.showProgress(fragment.registrationActivity, "", progressText, true)
            }
            // The old countdown stops before the request, so it cannot switch to PIN_AUDIO_INFO
            // while the new code is on its way.
            fragment.cancelVerifyTimer()
            Logger.info(fragment.logTag4, "REGISTRATION getVerify() onPreExecute")
            return null
        }

        override fun handleResult(serviceResult: ServiceResult<*>?): Any? {
            Logger.info(fragment.logTag4, "REGISTRATION getVerify() onPostExecute")
            if (withProgress) {
                ProgressDialogHelper.dismissProgressDialog()
            }

            if (serviceResult != null) {
                if (serviceResult.isOk) {
                    // An OK reply whose body is "INVALID" means the server rejected the number.
                    // The user is sent back with a blocking alert.
                    if (serviceResult.body != null && serviceResult.body.equals("INVALID")) {
                        if (fragment.registrationActivity != null && !fragment.registrationActivity!!.isFinishing) {
                            fragment.showInvalidNumberAlert()
                        }
                    } else {
                        // A snapshot is saved only after a code was really sent, so onStop can
                        // restore this attempt together with its countdown.
                        fragment.savedState = (
                                RegistrationObject(
                                        fragment.getRegistrationHost()?.userNumber,
                                        fragment.getRegistrationHost()?.userEmail,
                                        fragment.getRegistrationHost()?.userID,
                                        fragment.getRegistrationHost()?.countryCode,
                                        fragment.getRegistrationHost()?.countryIso,
                                        fragment.getRegistrationHost()?.isNewUser,
                                        fragment.getRegistrationHost()?.countryName
                                )
                        )
                        fragment.startCountdown(pinStage)
                    }

                } else if (serviceResult.message.equals("daily limit reached", true) || serviceResult.message.equals("Attempt limit reached", true)) {
                    fragment.showPinState(PinStage.PIN_LIMIT_REACHED, 0)
                    val textView = fragment.tooManyAttemptsText
                    textView!!.visibility = View.VISIBLE
                }
            } else {
                // no response at all: offer to retry the request
                val retryClickListener = RetryClickListener(this)
                if (fragment.registrationActivity != null) {
                    DialogUtils.showPositiveDialog(fragment.registrationActivity, R.string.titel_zangi, R.string.not_connected,
                            R.string.button_try_again, retryClickListener, true)
                }
            }
            return null
        }

    }
//<editor-fold desc="callback">

    private class RetryClickListener(
            private val verifyCallback: VerifyCallback) : DialogInterface.OnClickListener {

        /**
         * Asks again for the same stage, with a progress dialog, using the fragment that the
         * failed callback held.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            verifyCallback.fragment.requestPin(verifyCallback.pinStage, true)
        }
    }

    /**
     * A single shared instance, because it has no state. It only closes the dialog it was clicked
     * in.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

    }
//</editor-fold>

}
