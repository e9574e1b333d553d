/*
 * Runs a login screen where the user enters an email or a phone number. It reads device and
 * language data and looks up the user's country from a location service. It keeps the country
 * fields in step with a dial code the user types, then asks the server whether the account exists
 * before choosing the next screen. attachView must be called first, since it stores the context
 * and view and builds the text watcher. Blocking calls run on plain threads or on AsyncTasks on
 * the app executor, and their results reach the view through the main handler or onPostExecute.
 * The country fields are shared between the watcher, the location lookup and the login checks.
 */
package com.zalrebex.zangi.screens.register

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import androidx.lifecycle.ViewModel
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.cache.country.Country
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.UserRegistrationStatus
import com.zalrebex.zangi.core.services.impl.ZangiHTTPServices
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.utils.AppUtils
import com.google.gson.Gson
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID

class EnterEmailScreenViewModel : ViewModel(), EnterEmailPresenter {
    /**
     * Held weakly so the view model does not keep the context alive; resolveLanguage and the error
     * dialog in RegistrationRequestTask read it.
     */
    private var contextRef: WeakReference<Context?>? = null
    private var view: EnterEmailView? = null
    /**
     * Filled by the location lookup or by applyCountry; while countryIso or dialCode is empty,
     * onLoginClicked fetches the location before validating.
     */
    private var countryIso = ""
    private var dialCode = ""
    private var countryName = ""
    /**
     * This field and the device fields below it are filled again on each loadDeviceInfo call.
     */
    private var udid: String? = null
    private var deviceName: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var encodedLanguage: String? = null
    private var platformId: String? = null
    private var deviceModel: String? = null
    private var savedAccountId: String? = null
    private var engineVersion: String? = null
    /**
     * Set to true only when applyCountry receives a real country, and cleared on every edit by
     * beforeTextChanged. attachView and loadScreen therefore skip the location lookup only if
     * nothing was typed since a country was last applied.
     */
    private var countrySelected = false
    private var emailWatcher: TextWatcher? = null
    /**
     * The last valid email submitted, handed back to the view through setUserData so the field can
     * be refilled.
     */
    private var enteredValue = ""

    /**
     * Each edit starts a fresh AsyncTextWatcher lookup for the typed dial code on the app
     * executor, so only the latest text decides the country shown.
     */
    private fun createTextWatcher() {
        emailWatcher = object : TextWatcher {
            private var task: AsyncTask<*, *, *>? = null
            override fun beforeTextChanged(
                charSequence: CharSequence,
                i: Int,
                i1: Int,
                i2: Int,
            ) {
                // Any edit marks the country as no longer chosen, even if the lookup later finds
                // the same country.
                countrySelected = false
            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) = Unit

            override fun afterTextChanged(editable: Editable) {
                // cancel(false) does not interrupt a running doInBackground, but a cancelled
                // AsyncTask calls onCancelled instead of onPostExecute, so a stale lookup never
                // reaches applyCountry.
                if (task != null && !task!!.isCancelled) {
                    task!!.cancel(false)
                }
                task = AsyncTextWatcher(this@EnterEmailScreenViewModel)
                (task as AsyncTextWatcher).executeOnExecutor(
                    MainApplication.getExecutor(),
                    editable,
                )
            }
        }
    }

    /**
     * The stored language code is used unless it is "default". In that case the device locale
     * language is used if it is listed in R.array.language_cod, and "en" otherwise. For example, a
     * stored "default" with a device language missing from that list gives "en".
     */
    private fun resolveLanguage(): String {
        val manager = Engine.getInstance()
        var lang = manager.profileService.getString(AppConstants.languageCodeKey, "default")
        val context = contextRef?.get()
        val languages = context?.resources?.getStringArray(R.array.language_cod)!!.toList()
        if (lang == "default") {
            lang = Locale.getDefault().language
            if (!languages.contains(lang)) lang = "en"
        }
        return lang
    }

    /**
     * Reads the stored device UUID or creates one and saves it under the same key, so the id stays
     * the same across launches. It then gathers build, engine and account values and pushes the
     * current country and entered email to the view.
     */
    private fun loadDeviceInfo() {
        udid = BaseCallScreenFragment.getSettings().getString(
            "PHONE_UDID.com.beint.zangi.core.c.b",
            null,
        )
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            BaseCallScreenFragment.getSettings().setString(
                "PHONE_UDID.com.beint.zangi.core.c.b",
                udid,
                true,
            )
        }
        deviceName = Build.MANUFACTURER + " " + Build.DEVICE
        osVersion = Build.VERSION.RELEASE
        appVersion = "2.3.4"
        engineVersion = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
        platformId = "2"
        deviceModel = DeviceManager.modelSDKString
        savedAccountId = ZangiEngine.getInstance().profileService.getString(
            PreferenceKeys.REGISTRATION_ID_KEY,
            "",
        )
        // The language code is URL-encoded as UTF-8 so it can be placed in a request string.
        encodedLanguage = URLEncoder.encode(resolveLanguage(), "UTF-8")
        view?.setUserData(countryIso, dialCode, countryName, "", enteredValue)
    }

    override fun onUseEmailAddressClick() {
        view?.switchScreen(LoginActivity.LoginScreenType.Email)
    }

    override fun onChooseCountryClick() {
        view?.openCountryPicker()
    }

    /**
     * Re-adds the watcher, then either shows the already chosen country or reloads device data and
     * starts a location lookup with a null screen, so no login follows it.
     */
    fun loadScreen() {
        emailWatcher?.let { view?.addCountryCodeWatcher(it) }
        if (countrySelected) {
            view?.setCountryInfo(countryName, dialCode)
        } else {
            loadDeviceInfo()
            checkUserRegistration(null)
        }
    }

    /**
     * The watcher created here is the one that loadScreen and applyCountry add to and remove from
     * the view.
     */
    fun attachView(context: Context, view: EnterEmailView?) {
        contextRef= WeakReference(context)
        this.view = view
        createTextWatcher()
        if (!countrySelected) {
            loadDeviceInfo()
            checkUserRegistration(null)
        } else {
            view?.setCountryInfo(countryName, dialCode)
        }
    }

    /**
     * Without a known country, the location lookup runs first and validateAndLogin follows it on
     * the main thread; otherwise validation runs at once.
     */
    fun onLoginClicked(screen: LoginActivity.LoginScreenType) {
        view?.hideKeyboard()
        if (TextUtils.isEmpty(countryIso) || TextUtils.isEmpty(dialCode)) {
            checkUserRegistration(screen)
        } else {
            validateAndLogin(screen)
        }
    }

    /**
     * The guard repeats here because the lookup may have found no country; the click then ends
     * without any message.
     */
    private fun validateAndLogin(screen: LoginActivity.LoginScreenType) {
        if (TextUtils.isEmpty(countryIso) || TextUtils.isEmpty(dialCode)) {
            return
        }
        var normalizedDial: String? = null
        var normalizedPhone: String? = null
        // Parsing through Long drops leading zeros and rejects non-digits; for example, dial
        // "0374" becomes "374". A failed parse leaves normalizedPhone null and sets normalizedDial
        // to null, so on the phone path isValidPhoneNumber returns false at its first check
        // without a message.
        try {
            normalizedDial = dialCode.toLong().toString() + ""
            normalizedPhone = if (view?.getEmailText() == null) {
                null
            } else {
                view?.getEmailText()!!.toLong().toString() + ""
            }
        } catch (e: NumberFormatException) {
            normalizedDial = null
        }

        // The email path sends the raw dialCode and remembers the email; the phone path continues
        // only for a valid number, and isValidPhoneNumber shows the reason when it rejects one.
        if (screen == LoginActivity.LoginScreenType.Email) {
            if (isValidEmail(view?.getEmailText())) {
                view?.showMessageDialog(R.string.progress_text_check_number)
                enteredValue = view?.getEmailText() ?: ""
                view?.setUserData(countryIso, dialCode, countryName, "", enteredValue)
                requestUserExistence(screen, null, enteredValue, dialCode)
            } else {
                view?.showInvalidEmailAlert()
            }
        } else {
            if (screen == LoginActivity.LoginScreenType.Phone && isValidPhoneNumber(normalizedPhone, normalizedDial)) {
                view?.showMessageDialog(R.string.progress_text_check_number)
                requestUserExistence(screen, normalizedPhone, null, normalizedDial ?: "")
            }
        }
    }

    /**
     * getLocation is a blocking call, so it runs on a new thread and its result is handled on that
     * same thread.
     */
    private fun checkUserRegistration(screen: LoginActivity.LoginScreenType?) {
        Thread(object : Runnable {
            override fun run() {
                val result: ServiceResult<Map<String?, String?>?> = ZangiHTTPServices.getInstance().getLocation(false)
                handleCountryLookupResult(result, screen)
            }
        }).start()
    }

    private fun handleCountryLookupResult(
        result: ServiceResult<Map<String?, String?>?>?,
        screen: LoginActivity.LoginScreenType?,
    ) {
        // countryIso is set and the repository is read on the background thread; applyCountry is
        // posted to the main handler because it changes the view. Passing false means the dial
        // code is normalized, and a missing country clears both the name and the code.
        if (result?.getBody() != null) {
            val code = result.getBody()?.get("countryCode")
            if (code != null) {
                countryIso = code
                val repository = MainApplication.getItemRepository()
                val country = repository?.getItem(code)
                MainApplication.getMainHandler().post(object : Runnable {
                    override fun run() {
                        applyCountry(country, false)
                    }
                })
            }
        }
        // The main handler runs posts from one thread in order, so this login retry runs after the
        // applyCountry post above and sees its dial code. It is posted even when the lookup
        // failed; the guard in validateAndLogin then stops it.
        screen?.let { MainApplication.getMainHandler().post { validateAndLogin(it) } }
    }

    /**
     * [fromUserInput] is true when the country was resolved from a dial code typed by the user;
     * in that case the typed code is kept unformatted and a missing country only updates the name.
     */
    fun applyCountry(country: Country?, fromUserInput: Boolean) {
        // The watcher is detached while the view's fields are updated, so text the view writes
        // here does not clear countrySelected or start a new lookup. It is attached again at the
        // end.
        emailWatcher?.let { view?.removeCountryCodeWatcher(it) }
        if (country == null) {
            if (fromUserInput) {
                view?.setCountryName(
                    MainApplication.getMainContext().getString(R.string.choose_country),
                )
            } else {
                view?.setCountryInfo(
                    MainApplication.getMainContext().getString(R.string.choose_country),
                    "",
                )
            }
        } else {
            countrySelected = true
            dialCode = country.code.toString()
            countryName = country.title
            countryIso = country.iso
            if (!fromUserInput) {
                // A country found by location has its code passed through
                // AppUtils.normalizePhoneNumber, while a code typed by the user is kept as typed.
                dialCode = AppUtils.normalizePhoneNumber(country.code.toString())
            }
            view?.setCountryInfo(countryName, dialCode)
        }
        emailWatcher?.let { view?.addCountryCodeWatcher(it) }
    }

    private fun requestUserExistence(
        screen: LoginActivity.LoginScreenType,
        phone: String?,
        email: String?,
        dialCode: String,
    ) {
        view?.showMessageDialog(R.string.progress_text_check_number)
        // The registration status call blocks, so it runs on a new thread through
        // RegistrationStatusRequest.
        Thread(
            RegistrationStatusRequest(
                this,
                screen,
                phone,
                dialCode,
                email,
            ),
        ).start()
    }

    /**
     * Checks run in order: an empty phone fails silently; a non-numeric phone, a missing dial
     * code, or a number PhoneUtils cannot build each show a message. Only the first failing check
     * shows anything.
     */
    private fun isValidPhoneNumber(phone: String?, dial: String?): Boolean {
        if (phone.isNullOrEmpty()) return false
        if (!AppUtils.isNumeric(phone)) {
            view?.showErrorMessage(R.string.invalid_number_new)
            return false
        }
        if (dial.isNullOrEmpty()) {
            view?.showErrorMessage(R.string.choose_country_to_join)
            return false
        }
        if (PhoneUtils.toNumberWithoutPlus(phone, dial, false).isNullOrEmpty()) {
            view?.showErrorMessage(R.string.invalid_number_new)
            return false
        }
        return true
    }

    /**
     * find() succeeds if the pattern matches any part of the text, unless the pattern itself is
     * anchored.
     */
    private fun isValidEmail(email: String?): Boolean =
        AppConstants.emailPattern.matcher(email).find()

    /**
     * Nothing happens for an empty value. When goToVerification is true the PIN screen opens
     * directly; otherwise RegistrationRequestTask runs with an empty password.
     */
    private fun startRegistrationCheck(
        value: String?,
        countryIso: String?,
        dialCode: String?,
        goToVerification: Boolean,
        isNewUser: Boolean,
    ) {
        if (!value.isNullOrEmpty()) {
            if (goToVerification) {
                view?.showPinScreen()
                view?.hideLoadingDialog()
            } else {
                RegistrationRequestTask(
                    value,
                    "",
                    isNewUser,
                    goToVerification,
                    this,
                ).executeOnExecutor(MainApplication.getExecutor())
            }
        }
    }

    /**
     * Runs on a worker thread: it builds the request parameters, calls the blocking status service
     * and posts a RegistrationStatusHandler with the result to the main handler.
     */
    private class RegistrationStatusRequest(
        private val viewModel: EnterEmailScreenViewModel,
        private val loginScreen: LoginActivity.LoginScreenType,
        private val phone: String?,
        private val dialCode: String,
        private val email: String?,
    ) : Runnable {
        private class RegistrationStatusHandler(
            private val request: RegistrationStatusRequest,
            private val result: ServiceResult<UserRegistrationStatus?>?,
        ) : Runnable {

            /**
             * A null result only hides the loader, and a failed or bodiless result also shows a
             * server error. An unknown user on the phone screen gets the not-registered dialog.
             * Otherwise a stored password leads to the PIN screen, and no password leads to the
             * password screen (phone) or RegistrationRequestTask (email). Missing flags count as
             * false, and userExists is passed as isNewUser; for example, an email with userExist
             * true and passwordExist false gives startRegistrationCheck(email, iso, dial, false,
             * true).
             */
            override fun run() {
                val viewModel: EnterEmailScreenViewModel = request.viewModel
                if (result != null) {
                    val body = result.getBody()
                    if (result.isOk && body != null) {
                        val userExists = body.userExist ?: false
                        val passwordExists = body.passwordExist ?: false
                        if (!userExists && request.loginScreen == LoginActivity.LoginScreenType.Phone) {
                            viewModel.view?.hideLoadingDialog()
                            viewModel.view?.showNotRegisteredDialog()
                            return
                        }
                        viewModel.view?.setUserData(
                            viewModel.countryIso,
                            request.dialCode,
                            viewModel.countryName,
                            request.phone ?: "",
                            request.email ?: "",
                        )
                        if (passwordExists) {
                            if (request.loginScreen == LoginActivity.LoginScreenType.Phone) {
                                viewModel.view?.showPinScreen()
                            } else {
                                viewModel.startRegistrationCheck(
                                    request.email,
                                    viewModel.countryIso,
                                    request.dialCode,
                                    passwordExists,
                                    userExists,
                                )
                            }
                        } else if (request.loginScreen == LoginActivity.LoginScreenType.Phone) {
                            viewModel.view?.showPasswordScreen()
                        } else {
                            viewModel.startRegistrationCheck(
                                request.email,
                                viewModel.countryIso,
                                request.dialCode,
                                passwordExists,
                                userExists,
                            )
                        }
                        // Every branch that does not return early ends by hiding the loader.
                        viewModel.view?.hideLoadingDialog()
                    } else {
                        viewModel.view?.hideLoadingDialog()
                        viewModel.view?.showErrorMessage(R.string.not_connected_server_error)
                    }
                } else {
                    viewModel.view?.hideLoadingDialog()
                }
            }
        }

        override fun run() {
            val params = HashMap<String, String>()
            if (loginScreen == LoginActivity.LoginScreenType.Phone) {
                phone?.let {
                    // The number is the dial code joined directly to the phone, for example "374"
                    // + "77123456" gives "37477123456". A null phone or email leaves the map
                    // without that key.
                    params["number"] = dialCode + it
                }
            } else {
                email?.let { params["email"] = it }
            }
            val result: ServiceResult<UserRegistrationStatus?> =
                ZangiHTTPServices.getInstance().getUserRegistrationStatus(params, false)
            MainApplication.getMainHandler().post(RegistrationStatusHandler(this, result))
        }
    }

    /**
     * Runs a dial-code lookup off the main thread for the text the user typed. Text that parses to
     * an int takes the first country with that code and sets hasValidInput to true even when none
     * is found. Empty or non-numeric text gives null and false, for example "abc". onPostExecute
     * passes both to applyCountry on the main thread, and the weak reference means a view model
     * that has been cleared receives nothing.
     */
    class AsyncTextWatcher() : AsyncTask<Editable?, Void?, Country?>() {
        private var hasValidInput = false
        private var parentRef: WeakReference<EnterEmailScreenViewModel>? = null

        constructor(viewModel: EnterEmailScreenViewModel) : this() {
            parentRef = WeakReference(viewModel)
        }

        override fun doInBackground(vararg params: Editable?): Country? {
            var country: Country? = null
            if (params.isNotEmpty()) {
                val intValue = StringUtils.parseIntOrDefault(params[0].toString(), -1)
                if (params[0]!!.length > 0 && intValue != -1) {
                    val repository = MainApplication.getItemRepository()
                    val countries = repository?.getItemsByType(Integer.valueOf(params[0].toString()))
                    if (!countries.isNullOrEmpty()) {
                        country = countries[0]
                    }
                    // A true flag with a null country makes applyCountry change only the country
                    // name and leave the typed code as it is.
                    hasValidInput = true
                } else {
                    hasValidInput = false
                }
            } else {
                hasValidInput = false
            }
            return country
        }

        override fun onPostExecute(country: Country?) {
            super.onPostExecute(country)
            parentRef?.get()?.applyCountry(country, hasValidInput)
        }
    }

    /**
     * Validates the entered value in the background using phoneNumber, which holds the email
     * passed in by startRegistrationCheck, together with the view model's countryIso.
     */
    class RegistrationRequestTask() : AsyncTask<Void?, Void?, ServiceResult<String?>?>() {
        private var phoneNumber: String? = null
        private var password: String? = null
        private var isNewUser: Boolean = false
        private var goToVerification: Boolean = false
        private var parentRef: WeakReference<EnterEmailScreenViewModel>? = null

        constructor(
            phoneNumber: String?,
            password: String?,
            isNewUser: Boolean,
            goToVerification: Boolean,
            viewModel: EnterEmailScreenViewModel,
        ) : this() {
            this.phoneNumber = phoneNumber
            this.password = password
            this.isNewUser = isNewUser
            this.goToVerification = goToVerification
            parentRef = WeakReference(viewModel)
        }

        override fun doInBackground(vararg params: Void?): ServiceResult<String?>? {
            val service: ZangiHTTPServices = ZangiHTTPServices.getInstance()
            val phone: String? = phoneNumber
            val iso: String? = parentRef?.get()?.countryIso
            return service.validateByEmail(phone, iso, false)
        }

        override fun onPostExecute(result: ServiceResult<String?>?) {
            super.onPostExecute(result)
            // The progress dialog is dismissed before the branches, so it closes on success,
            // failure and a null result alike.
            ProgressDialogHelper.dismissProgressDialog()
            val viewModel = parentRef?.get()
            if (result != null && result.isOk) {
                // The registration data is read from the view model when the task finishes, so a
                // country change made during the request is what gets stored.
                val registrationData: RegistrationObject = RegistrationObject(
                    password,
                    phoneNumber,
                    viewModel?.view?.getEmailText(),
                    viewModel?.dialCode,
                    viewModel?.countryIso,
                    isNewUser,
                    viewModel?.countryName,
                )
                val objectJson: String = Gson().toJson(registrationData)
                // The JSON is saved under this key and KILL_TIMER_TIME is cleared before either
                // screen opens.
                Engine.getInstance().profileService
                    .setString(
                        "REGISTRATION_OBJACT",
                        objectJson,
                        true,
                    )
                Engine.getInstance().profileService
                    .setString("KILL_TIMER_TIME", null, true)
                if (goToVerification) {
                    viewModel?.view?.showPinScreen()
                } else {
                    viewModel?.view?.showPasswordScreen()
                }
            } else if (result != null && !result.isOk) {
                // A failed result shows the server's own message, but only while the context is
                // still held.
                viewModel?.contextRef?.get()?.let {
                    DialogUtils.showMessageTextDialog(
                        it,
                        result.getMessage(),
                        false,
                    )
                }
            } else {
                // A null result means no response arrived, so the generic server error is shown
                // instead.
                parentRef?.get()?.view?.showErrorMessage(R.string.not_connected_server_error)
            }
        }
    }
}
