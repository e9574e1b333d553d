/*
 * Runs the registration step where the user enters either an e-mail address or a phone number with
 * a country. It switches one EnterUserIdUI between the two forms and records which form is active
 * in the activity's regCurrentScreenEnum. The country comes from a location lookup, from the
 * country list screen or from a code typed into the country-code field, and all of these routes go
 * through applyCountrySelection, which fills the fields and recomputes whether the confirm menu
 * item is enabled. Confirming runs confirmInput, which resolves a missing country first;
 * checkNumberAndProceed then validates the input, asks the server through checkNumberV3 or
 * checkNumber, and hands the result to the navigator to open a password screen. Callbacks share
 * state through locationPending, hasCountrySelected and phoneValid, and a progress dialog stays
 * open from the start of a check until its outcome is handled.
 */
package com.zalrebex.zangi.screens.register

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.cache.country.Country
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.StringUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.BaseFragmentActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity.ScreenStage.BACK_TO_EMAIL
import com.zalrebex.zangi.screens.register.RegistrationActivity.ScreenStage.BACK_TO_PHONE
import com.zalrebex.zangi.screens.register.RegistrationActivity.ScreenStage.EMAIL
import com.zalrebex.zangi.screens.register.RegistrationActivity.ScreenStage.PHONE
import com.zalrebex.zangi.screens.ui.EnterUserIdUI
import com.zalrebex.zangi.screens.utils.CountryListFragment
import com.zalrebex.zangi.utils.AppUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.utils.UIUtils
import com.google.gson.Gson
import org.jsoup.helper.StringUtil

class RegistrationUserIdFragment : BaseCallScreenFragment(), View.OnClickListener {
    /**
     * Root view returned from onCreateView; bindViews pulls each input view out of it.
     */
    private var userIdUi: EnterUserIdUI? = null
    /**
     * Hosting activity, cast in onCreateView. Its regCurrentScreenEnum is the shared
     * EMAIL/PHONE/BACK_TO_* stage that decides which path confirmInput, validateInput and the
     * server callbacks take.
     */
    private var registrationActivity: RegistrationActivity? = null
    /**
     * Set through setShowPhoneOnResume before the view is built. onCreateView checks it after the
     * default e-mail form is shown, and it takes precedence over showEmailOnResume.
     */
    private var showPhoneOnResume: Boolean = false
    private var showEmailOnResume: Boolean = false
    /**
     * Text put into whichever field fits it: showEmailScreen uses it only when it is not numeric,
     * and showPhoneScreen only when it has no '@'. Switching forms clears it.
     */
    private var prefillEmail: String? = null

    /**
     * Phone number field; it also receives keyboard focus after a country is applied and when the
     * edit button of the confirmation dialog is pressed.
     */
    private var userIdField: EditText? = null
    private var countryCodeField: EditText? = null
    private var countryNameView: TextView? = null

    /**
     * ISO code of the chosen country, written only by applyCountrySelection. confirmInput needs
     * this and countryCode to be non-empty before it checks the input; otherwise it looks up the
     * location first.
     */
    private var countryIso: String? = null
    private var countryCode: String? = null
    fun setPrefillEmail(value: String?) {
        prefillEmail = value
    }

    /**
     * Captured in onCreateOptionsMenu and null until then, so updateConfirmMenuState has no effect
     * before the menu exists.
     */
    private var confirmMenuItem: MenuItem? = null

    /**
     * Button that toggles between the two forms; each show*Screen method sets its text to name the
     * other form.
     */
    private var switchButton: TextView? = null
    /**
     * True once a country is applied, or when no country is found while the stage is EMAIL.
     * updateConfirmMenuState combines it with phoneValid.
     */
    private var hasCountrySelected: Boolean = false
    /**
     * Set by emailWatcher: true when the phone field or the e-mail field has text. It is reset to
     * false when switching to the phone form with an empty country code.
     */
    private var phoneValid: Boolean = false
    private var subtitleView: TextView? = null
    private var emailField: EditText? = null

    private var fadeAnimation: AlphaAnimation? = null

    /**
     * Tag passed to every Logger call in this class.
     */
    private val logTag = RegistrationUserIdFragment::class.java.getCanonicalName()

    /**
     * Opens the country list for a result. The request code 1915 is the same one that
     * onActivityResult checks before it applies the returned country.
     */
    private val countryClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            val intent = Intent(AppConstants.countryItemClickAction)
                    .putExtra(AppConstants.afterCountryItemClickAction, 0)
            startFragmentForResult(CountryListFragment::class.java, BaseFragmentActivity::class.java, intent, 1915)
        }
    }

    /**
     * Starts true. It is cleared once requestLocation applies a reply, when the user types in the
     * country-code field and when a country is picked from the list. requestLocation applies a
     * reply only while the flag is true, so its late reply cannot replace a country the user
     * chose. A lost connection sets the flag back to true.
     */
    private var locationPending: Boolean = true

    /**
     * Shared by the phone field and the e-mail field, so it sees only the changed text, not which
     * field it came from.
     */
    private val emailWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {
            // Non-empty text in the edited field wins; otherwise the value falls back to the phone
            // field's length. Example: clearing the e-mail field while the phone field holds "555"
            // still leaves phoneValid true.
            phoneValid = if (s.length > 0) true else userIdField?.text?.length?:0 > 0
            updateConfirmMenuState()

        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }
    }
    /**
     * Each edit of the country-code field starts a country lookup on the app executor, and the
     * match is applied on the main thread.
     */
    private val countryCodeWatcher: TextWatcher = object : TextWatcher {
        // Holds the last lookup started. It is cancelled before a new one starts; a cancelled
        // AsyncTask skips onPostExecute, so an older lookup does not apply its result after a
        // newer edit. cancel(false) does not interrupt a doInBackground that is already running.
        private var currentTask: AsyncTask<*, *, *>? = null
        override fun afterTextChanged(s: Editable) {
            if (currentTask != null && !currentTask!!.isCancelled) {
                currentTask!!.cancel(false)
            }
            currentTask = object : AsyncTask<Editable, Void, Country>() {
                // Tells onPostExecute whether the text was a usable numeric code. It is passed on
                // as cacheMode, so a code the user typed is not rewritten in the field.
                private var found : Boolean = false
                override fun doInBackground(vararg params: Editable): Country? {
                    var result: Country? = null
                    if (params.isNotEmpty()) {
                        // Non-numeric text parses to -1 and is handled like empty text. Example:
                        // "1a" gives found false and a null result, so applyCountrySelection
                        // empties the field and resets the country name.
                        val id: Int = StringUtils.parseIntOrDefault(params[0].toString(), -1)
                        if (params[0].length <= 0 || id == -1) {
                            found = false
                        }
                        else {
                            // Only the first stored country for this code is used. A numeric code
                            // with no stored country still sets found, so the country name resets
                            // but the typed digits stay.
                            val itemsList: List<Country>? = MainApplication.getStorageService()?.getItemsByType(params[0].toString().toInt())
                            if (itemsList != null && !itemsList.isEmpty()) {
                                result = itemsList[0]
                            }
                            found = true

                        }
                    } else {
                        found = false
                    }
                    return result
                }

                // The navigator receives the ISO before the fields are updated.
                override fun onPostExecute(v: Country?) {
                    super.onPostExecute(v)
                    if (v != null) {
                        getNavigator()?.setCountryIso(v.getIso())
                    }
                    applyCountrySelection(v, found)
                }
            }.executeOnExecutor(MainApplication.getExecutor(), s)
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Typing here means the user is choosing the country, so a pending location reply is
            // ignored from now on. applyCountrySelection detaches this watcher while it writes, so
            // its own updates do not clear the flag.
            locationPending = false
        }

        override fun onTextChanged(stringChars: CharSequence, start: Int, before: Int, count: Int) {
        }
    }
    /**
     * NEXT is consumed on every field but moves focus only from the country-code field. DONE
     * confirms from any other field. Other actions are reported as unhandled.
     */
    private val editorActionListener: TextView.OnEditorActionListener = object : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            var handled = true
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                handleCountryCodeAction(v.getId())
            } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                handleEditorAction(v.getId())
            } else {
                handled = false
            }
            return handled
        }
    }

    /**
     * On the e-mail form the country-code field is GONE, so non-empty text is enough. On the phone
     * form a country must also be selected.
     */
    private fun updateConfirmMenuState() {
        if (countryCodeField?.getVisibility() == View.GONE) {
            confirmMenuItem?.setEnabled(phoneValid)
        } else {
            confirmMenuItem?.setEnabled(hasCountrySelected && phoneValid)
        }
    }

    private fun handleEditorAction(currentViewId: Int) {
        // DONE in the country-code field is ignored, so a half-entered number is not submitted.
        if (currentViewId == R.id.country_code) {
            return
        }
        confirmInput()
    }

    // Checks the entered phone number or e-mail; looks up the location first while no country is known.
    private fun confirmInput() {
        if (isNetworkConnected()) {
            // Without a known country the input cannot be checked, so lookupLocationAndCountry
            // resolves the country first and then continues the same way.
            if (!TextUtils.isEmpty(countryIso) && !TextUtils.isEmpty(countryCode)) {
                // Any stage other than EMAIL and BACK_TO_EMAIL, including PHONE and BACK_TO_PHONE,
                // is handled as a phone number.
                if (registrationActivity?.regCurrentScreenEnum != EMAIL && registrationActivity?.regCurrentScreenEnum != BACK_TO_EMAIL) {
                    val codeNumber = countryCodeField?.getText().toString()
                    val phoneStr = userIdField?.getText().toString()
                    val countryName = countryNameView?.getText().toString()
                    checkNumberAndProceed(codeNumber, phoneStr, null, countryName, countryIso)
                    return
                }
                val email = emailField?.getText().toString()
                // The address is checked locally before any request is made; the country code is
                // still passed along with it.
                val isEmailExpression = isValidEmail(email)
                if (isEmailExpression) {
                    val codeNumber = countryCodeField?.getText().toString()
                    val countryName = countryNameView?.getText().toString()
                    checkNumberAndProceed(codeNumber, null, email, countryName, countryIso)
                } else {
                    DialogUtils.showMessageResDialog(
                        registrationActivity,
                        R.string.alert_email_title,
                        R.string.alert_message_when_email_not_valid,
                        false
                    )
                }
            } else {
                lookupLocationAndCountry()
            }
        } else {
            showToastResAlt(R.string.not_connected)
        }
    }


    /**
     * Asks the service for the device's country. The log labels mark getResult as the pre-execute
     * step and handleResult as the post-execute step.
     */
    private fun requestLocation() {
        BaseCallScreenFragment.getSociosService().getLocation(object : ResultCallback {
            public override fun getResult(): Any? {
                Logger.info(logTag, "REGISTRATION getLocation() onPreExecute")
                return null
            }

            public override fun handleResult(result: ServiceResult<*>?): Any? {
                Logger.info(logTag, "REGISTRATION getLocation() onPostExecute")
                // The reply is applied only while locationPending is true, and the flag is then
                // cleared. The first reply accepted sets the country, and later replies are
                // dropped.
                if (locationPending) {
                    applyLocationResult(result as ServiceResult<Map<String, String>>?)
                    locationPending = false
                }
                return null
            }
        })
    }

    /**
     * Called from onCreateView; onDestroy removes these observers. A restored connection retries
     * the location lookup while no country is set, and a failed connection sets locationPending
     * again so a later reply is accepted.
     */
    private fun registerInternetListeners() {
        NotificationCenter.addObserver(this, NotificationId.INTERNET_CONECTED, { args ->
            if (countryIso == null) {
                requestLocation()
            }
        })
        NotificationCenter.addObserver(this, NotificationId.INTERNET_CONECTION_FAILED, { args ->
            locationPending = true
        })
    }

    /**
     * Only request code 1915 with RESULT_OK is handled; a cancelled pick leaves the current
     * country unchanged.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log(logTag, "onActivityResult")
        if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {
            // The user picked a country explicitly, so a location reply still in flight must not
            // override it.
            locationPending = false
            var activeCountry: Country? =
                data?.getSerializableExtra("com.zalrebex.sociosnetwork.active_country_new") as Country?
            if (activeCountry == null) {
                val iso: String = getSettings().getString("ACTIVE_COUNTRY_ISO", "")
                activeCountry = MainApplication.getStorageService()?.getItem(iso)
            }

            if (activeCountry != null) {
                getNavigator()?.setCountryIso(activeCountry.getIso())
            }
            // cacheMode false writes the chosen country's code into the country-code field.
            applyCountrySelection(activeCountry, false)
        }
    }

    /**
     * The country-code field's visibility shows which form is active. GONE means the e-mail form,
     * so the button switches to phone; otherwise it switches to e-mail.
     */
    public override fun onClick(v: View) {
        if (v.id == R.id.switch_registration_email_or_phone_page) {
            if (countryCodeField?.getVisibility() == View.GONE) {
                registrationActivity?.regCurrentScreenEnum = PHONE
                // An empty country code means there is no usable phone entry yet, so phoneValid is
                // reset. The menu reflects this on its next update.
                if (countryCodeField?.getText()?.isEmpty()?:false) phoneValid = false
                // Clears the prefill so the other form does not receive text meant for this one.
                setPrefillEmail(null)
                showPhoneScreen()
            } else {
                setPrefillEmail(null)
                registrationActivity?.regCurrentScreenEnum = EMAIL
                showEmailScreen()
            }
        }
    }

    /**
     * Reapplies the default localized labels, which also resets the shown country name to the
     * choose-country text. The location lookup is retried if none has been applied yet.
     */
    public override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        countryNameView?.setText(R.string.choose_country)
        countryCodeField?.setHint(getString(R.string.code))
        userIdField?.setHint(getString(R.string.enter_phone_number))
        if (locationPending) requestLocation()
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater?.inflate(R.menu.registration_confirm_menu, menu)
        // Kept for updateConfirmMenuState. The item's enabled state changes only when the watchers
        // or a country selection call that method.
        confirmMenuItem = menu?.findItem(R.id.confirm_button)
        super.onCreateOptionsMenu(menu, inflater)
    }

    public override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        userIdUi = EnterUserIdUI(getContext() ?: MainApplication.getAppContext())
        setHasOptionsMenu(true)
        getNavigator()?.setToolbarVisibility(true)
        getNavigator()?.setBackIconVisibility(false)
        registrationActivity = getActivity() as RegistrationActivity?
        fadeAnimation = AlphaAnimation(0.2f, 1f)
        fadeAnimation?.setDuration(250)
        fadeAnimation?.setInterpolator(AccelerateInterpolator())
        fadeAnimation?.setRepeatMode(Animation.REVERSE)

        // Must run before any show*Screen call, because those methods change the fields bound
        // here.
        bindViews(userIdUi!!)
        // The e-mail form is the default. The resume flags checked below may switch to a different
        // form.
        registrationActivity?.regCurrentScreenEnum = EMAIL
        showEmailScreen()
        // A stored flag marks a dummy user. The number from the launch bundle is put in the phone
        // field once and then removed, so the prefill does not repeat.
        if (getSettings().getBoolean("IS_DUMMY_USER.com.beint.zangi.core.c.b", false)) {
            val dummyNumber = ZangiEngine.getInstance().getScreenService().getLaunchBundle()
                .getString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            if (dummyNumber != null) {
                userIdField?.setText(dummyNumber)
                ZangiEngine.getInstance().getScreenService()
                    .getLaunchBundle().putString("DUMMY_USER_NUMBER.com.beint.zangi.core.c.b", null)
            }
        }
        // Starts the first location lookup unless locationPending was already cleared on this
        // instance.
        if (locationPending) requestLocation()
        // Marks the registration flow as not finished while this screen is shown.
        getSettings().setBoolean("isPassedAllRegistrationPages", false, true)
        if (showPhoneOnResume) {
            registrationActivity?.regCurrentScreenEnum = PHONE
            showPhoneScreen()
        } else if (showEmailOnResume) {
            registrationActivity?.regCurrentScreenEnum = EMAIL
            showEmailScreen()
        }
        // This fragment is the observer key, which lets onDestroy remove it from all notifications
        // at once.
        registerInternetListeners()
        return userIdUi
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the observers added in registerInternetListeners.
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * The confirm item runs the same check as DONE on the keyboard, and the event is still passed
     * to the superclass.
     */
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item?.itemId == R.id.confirm_button) {
            confirmInput()
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onResume() {
        super.onResume()
        // Shows the keyboard for the phone field each time the fragment resumes.
        showKeyboard(userIdField)
    }

    /**
     * Each layout pass pins the UI 80 dp from the top, so its position holds after keyboard or
     * size changes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        userIdUi?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                userIdUi?.setY(dpToPx(80).toFloat())

            }
        })
    }

    /**
     * find() succeeds when any part of the text matches AppConstants.emailPattern. Whether
     * surrounding text is rejected depends on the anchors in that pattern.
     */
    fun isValidEmail(emailStr: String): Boolean {
        val matcher = AppConstants.emailPattern.matcher(emailStr)
        return matcher.find()
    }

    /**
     * Requests the location without checking locationPending, then repeats the branching in
     * confirmInput, so pressing confirm still works when no country was set before.
     */
    fun lookupLocationAndCountry() {
        BaseCallScreenFragment.getSociosService().getLocation(object : ResultCallback {
            public override fun handleResult(serviceResult: ServiceResult<*>?): Any? {
                val locationResult = serviceResult as ServiceResult<Map<String, String>>
                // A reply without a body is treated as a server failure: the progress dialog is
                // closed and an error dialog is shown.
                if (locationResult.getBody() != null) {
                    applyLocationResult(locationResult)
                    // EMAIL and BACK_TO_EMAIL take the email path here, as in confirmInput.
                    if (registrationActivity?.regCurrentScreenEnum  == EMAIL || registrationActivity?.regCurrentScreenEnum  == BACK_TO_EMAIL) {
                        val email = emailField?.getText().toString()
                        val isEmailExpression = isValidEmail(email)
                        if (isEmailExpression) {
                            val codeNumber = countryCodeField?.getText().toString()
                            val countryName =
                                countryNameView?.getText().toString()
                            checkNumberAndProceed(
                                codeNumber,
                                null,
                                email,
                                countryName,
                                countryIso
                            )
                        } else {
                            DialogUtils.showMessageResDialog(
                                registrationActivity,
                                R.string.alert_email_title,
                                R.string.alert_message_when_email_not_valid,
                                false
                            )
                        }
                    } else {
                        val codeNumber = countryCodeField?.getText().toString()
                        val phoneStr = userIdField?.getText().toString()
                        val countryName = countryNameView?.getText().toString()
                        checkNumberAndProceed(
                            codeNumber,
                            phoneStr,
                            null,
                            countryName,
                            countryIso
                        )
                    }
                } else {
                    // The progress dialog is dismissed only while the activity is alive, because
                    // the dialog belongs to it.
                    if (getActivity() != null && !getActivity()!!
                            .isFinishing()
                    ) {
                        ProgressDialogHelper.dismissProgressDialog()
                    }
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }

            public override fun getResult(): Any? {
                return null
            }
        })
    }

    /**
     * Hides the phone field and the country-code field but keeps the country name visible. The
     * GONE state of the code field is what onClick and updateConfirmMenuState use to detect this
     * form.
     */
    fun showEmailScreen() {
        if (getNavigator() != null) {
            getNavigator()?.setBackIconVisibility(false)
            getNavigator()?.setTitle(R.string.your_email)
        }

        userIdField?.setVisibility(View.GONE)
        countryCodeField?.setVisibility(View.GONE)
        countryNameView?.setVisibility(View.VISIBLE)
        subtitleView?.setText(getContext()?.getResources()?.getString(R.string.confirm_email))

        emailField?.setVisibility(View.VISIBLE)
        if (!TextUtils.isEmpty(prefillEmail) && !StringUtil.isNumeric(
                prefillEmail
            )
        ) {
            emailField?.setText(prefillEmail)
        }

        showKeyboard(emailField)
        switchButton?.setVisibility(View.VISIBLE)
        switchButton?.setText(
            getContext()?.getResources()?.getString(R.string.registration_screen_swich_button_phone)
        )
    }

    /**
     * Counterpart of showEmailScreen. Making the country-code field VISIBLE is what makes
     * updateConfirmMenuState require a country.
     */
    fun showPhoneScreen() {
        if (getNavigator() != null) {
            getNavigator()?.setBackIconVisibility(false)
            getNavigator()?.setTitle(R.string.your_phone)
        }

        subtitleView?.setText(getContext()?.getResources()?.getString(R.string.confirm_country))
        userIdField?.setVisibility(View.VISIBLE)
        showKeyboard(userIdField)
        if (!TextUtils.isEmpty(prefillEmail)) {
            // Text containing '@' is treated as an e-mail address and is not copied into the phone
            // field.
            if (!prefillEmail!!.contains("@")) {
                userIdField?.setText(prefillEmail)
            }
        }
        countryCodeField?.setVisibility(View.VISIBLE)
        countryNameView?.setVisibility(View.VISIBLE)

        emailField?.setVisibility(View.GONE)
        switchButton?.setVisibility(View.VISIBLE)
        switchButton?.setText(
            getContext()?.getResources()?.getString(R.string.registration_screen_swich_button_email)
        )
    }

    /**
     * Only onCreateView reads this flag, so it must be set before the view is created.
     */
    fun setShowEmailOnResume(value: Boolean) {
        showEmailOnResume = value
    }

    /**
     * Same timing rule as setShowEmailOnResume; this flag wins when both are set.
     */
    fun setShowPhoneOnResume(value: Boolean) {
        showPhoneOnResume = value
    }

    /**
     * Returns null once the activity is gone or finishing, so callbacks that arrive late skip
     * navigation. Callers use safe calls. The cast requires the host to be a RegistrationActivity.
     */
    fun getNavigator(): RegistrationNavigator? {
        val activity: Activity? = getActivity()
        if (activity == null || activity.isFinishing()) {
            return null
        }
        return activity as RegistrationActivity
    }

    /**
     * Moves keyboard focus to the phone field when NEXT is pressed in the country-code field.
     */
    private fun handleCountryCodeAction(currentViewId: Int?) {
        if (currentViewId != null && currentViewId == R.id.country_code) {
            showKeyboard(userIdField)
        }
    }

    /**
     * Receives the numbers already normalized by checkNumberAndProceed, where text that could not
     * be parsed became null. The e-mail stages skip all phone checks.
     */
    private fun validateInput(phoneNumber: String?, codeNumber: String?): Boolean {
        if (registrationActivity?.regCurrentScreenEnum  == EMAIL || registrationActivity?.regCurrentScreenEnum  == BACK_TO_EMAIL) {
            return true
        } else if (phoneNumber.isNullOrEmpty()) {
            updateConfirmMenuState()
            return false
        } else {
            // Checks run in order (number, country code, full number). The first failure shows its
            // own toast and stops.
            val isNumeric: Boolean = AppUtils.isNumeric(phoneNumber)
            if (!isNumeric) {
                showToastResAlt(R.string.invalid_number_new)
                return false
            } else {
                if (codeNumber.isNullOrEmpty()) {
                    showToastResAlt(R.string.choose_country_to_join)
                    return false
                } else {
                    // A number that PhoneUtils cannot combine with the code into a form without a
                    // plus is rejected.
                    if (PhoneUtils.toNumberWithoutPlus(phoneNumber, codeNumber, false)
                            .isNullOrEmpty()
                    ) {
                        showToastResAlt(R.string.invalid_number_new)
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Attaches the shared watchers and listeners to the input views. Called once from onCreateView
     * before any form is shown.
     */
    private fun bindViews(root: EnterUserIdUI) {
        countryNameView = root.getCountryName()
        UIUtils.setRtlTextDirection(countryNameView)
        countryNameView?.setOnClickListener(countryClickListener)
        val preSelectedCountryName: String? = getNavigator()?.countryName
        // A country name the navigator kept from an earlier step replaces the default text.
        if (preSelectedCountryName != null && !preSelectedCountryName.isNullOrEmpty()) {
            countryNameView?.setText(getNavigator()?.countryName)
        }
        countryCodeField = root.getCountryCode()
        // Attached here and then detached and reattached by applyCountrySelection around each
        // programmatic write.
        countryCodeField?.addTextChangedListener(countryCodeWatcher)
        userIdField = root.getUserId()
        countryCodeField?.setOnEditorActionListener(editorActionListener)
        userIdField?.setOnEditorActionListener(editorActionListener)
        // Both fields share emailWatcher, so typing in either one updates phoneValid.
        userIdField?.addTextChangedListener(emailWatcher)
        userIdField?.requestFocus()
        subtitleView = root.getTvSubTitle()
        emailField = root.getEnterUserEmail()
        emailField?.addTextChangedListener(emailWatcher)
        emailField?.setOnEditorActionListener(editorActionListener)
        switchButton = root.getSwitchScreenButton()
        initViews()
        switchButton?.setOnClickListener(this)
    }

    private fun initViews() {}
    /**
     * Runs only for a non-empty e-mail. With enterPassword false it first validates the address
     * with the server on the executor. With enterPassword true it opens the password entry screen
     * at once.
     */
    private fun checkEmailAvailability(
        email: String?,
        regionCode: String?,
        countryCodeArg: String?,
        enterPassword: Boolean
    ) {

        if (email?.length ?: 0 > 0) {
            if (!enterPassword) {
                object : AsyncTask<Void, Void, ServiceResult<String>>() {
                    override fun doInBackground(vararg params: Void?): ServiceResult<String> {
                        // Runs off the main thread; onPostExecute closes the progress dialog
                        // before handling the outcome.
                        return HttpRequestService.getInstance()
                            .validateByEmail(email, regionCode, false)
                    }

                    protected override fun onPostExecute(serviceResult: ServiceResult<String>?) {
                        super.onPostExecute(serviceResult)
                        ProgressDialogHelper.dismissProgressDialog()
                        // On success, the registration data gathered by the navigator is saved as
                        // JSON under REGISTRATION_OBJACT, and KILL_TIMER_TIME is set to null,
                        // before moving to the password screen.
                        if (serviceResult != null && serviceResult.isOk) {
                            registrationActivity?.forgotBtnClickToBack(false)
                            registrationActivity?.regCurrentScreenEnum = BACK_TO_EMAIL
                            val navigator = getNavigator()
                            val registrationObject: RegistrationObject = RegistrationObject(
                                navigator?.userNumber,
                                email,
                                navigator?.userID,
                                countryCodeArg,
                                navigator?.countryIso,
                                navigator?.isNewUser,
                                navigator?.countryName
                            )
                            val stringObject: String = Gson().toJson(registrationObject)
                            ZangiEngine.getInstance().getProfileService().putString(
                                "REGISTRATION_OBJACT", stringObject, true
                            )
                            ZangiEngine.getInstance().getProfileService()
                                .putString("KILL_TIMER_TIME", null, true)
                            // This branch runs only when enterPassword is false, so
                            // GENERATE_PASSWORD is the screen opened. The empty user number marks
                            // a registration by e-mail.
                            openRegistrationScreen(
                                if (enterPassword) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN
                                else RegistrationActivity.StackEnum.GENERATE_PASSWORD,
                                countryCodeArg,
                                "",
                                email
                            )
                        } else if (serviceResult != null && !serviceResult.isOk) {
                            val activity = getActivity()
                            if (activity != null && !activity.isFinishing) {
                                DialogUtils.showMessageTextDialog(
                                    activity,
                                    serviceResult.message, false
                                )
                            }
                        } else {
                            // A null result means no reply came back, as opposed to a reply that
                            // failed.
                            showAlertDialog(R.string.not_connected_server_error)
                        }
                    }
                }.executeOnExecutor(MainApplication.getExecutor())
            } else {
                // The stage is set to BACK_TO_EMAIL before navigating, and the dialog is dismissed
                // afterwards while the activity is alive.
                registrationActivity?.regCurrentScreenEnum = BACK_TO_EMAIL
                openRegistrationScreen(
                    RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN,
                    countryCodeArg,
                    "",
                    email
                )
                if (getActivity() != null && !getActivity()!!
                        .isFinishing()
                ) ProgressDialogHelper.dismissProgressDialog()
            }
        }
    }

    /**
     * Uses the body's countryCode as an ISO key into the stored countries. Nothing changes when
     * the key is missing or the activity is gone.
     */
    private fun applyLocationResult(result: ServiceResult<Map<String, String>>?) {
        if (result != null && result.getBody() != null) {
            val locationIso = result.getBody()?.get("countryCode")
            if (locationIso != null && getNavigator() != null) {
                getNavigator()?.setCountryIso(locationIso)
                // cacheMode false writes the located country's code into the field. An ISO with no
                // stored country resets the selection.
                val country: Country? = MainApplication.getStorageService()?.getItem(locationIso)
                applyCountrySelection(country, false)
            }
        }
    }

    /**
     * Every country change goes through here. cacheMode true leaves the code field's text as the
     * user typed it; false overwrites it.
     */
    private fun applyCountrySelection(country: Country?, cacheMode: Boolean) {
        // The watcher is detached while the field is written. Otherwise setText would start
        // another lookup and clear locationPending.
        countryCodeField?.removeTextChangedListener(countryCodeWatcher)
        if (country != null) {
            countryIso = country.getIso()
            // The code is normalized through AppUtils before it is stored and written to the
            // field.
            countryCode = AppUtils.normalizePhoneNumber(country.code.toString())
            countryNameView?.setText(country.title)
            if (!cacheMode) {
                countryCodeField?.setText(String.format("%s", countryCode))
                showKeyboard(userIdField)
            }
        } else {
            countryNameView?.setText(R.string.choose_country)
            if (!cacheMode) countryCodeField?.setText("")
        }
        countryCodeField?.addTextChangedListener(countryCodeWatcher)
        // With no country, only the EMAIL stage counts as selected, since the e-mail path does not
        // need a country.
        hasCountrySelected =
            if (country == null) registrationActivity?.regCurrentScreenEnum  == EMAIL else true
        updateConfirmMenuState()
    }

    /**
     * Asks the user to approve the number before moving on. The message joins code and number:
     * code "1" and number "5551234" show as "15551234".
     */
    private fun showPinConfirmDialog(
        codeNumber: String?,
        phoneStr: String?,
        signInWithPassword: Boolean
    ) {
        val message: String = String.format(
            resources.getString(R.string.send_pin_code),
            codeNumber + phoneStr
        )
        val confirmListener: DialogInterface.OnClickListener? = object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Confirming records the phone path in the stage and opens the password screen
                // chosen by signInWithPassword. The empty e-mail marks a registration by phone.
                registrationActivity?.regCurrentScreenEnum = BACK_TO_PHONE
                openRegistrationScreen(
                    if (signInWithPassword) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN
                    else RegistrationActivity.StackEnum.GENERATE_PASSWORD,
                    codeNumber,
                    phoneStr,
                    ""
                )
            }
        }
        val dialogClickListener: DialogInterface.OnClickListener? = object :
            DialogInterface.OnClickListener {
            // The edit button returns focus and the keyboard to the phone field.
            override fun onClick(dialog: DialogInterface?, which: Int) {
                showKeyboard(userIdField)
            }
        }
        val activity: Activity? = getActivity()
        // The dialog is shown only while the activity is alive.
        if (activity != null && !activity.isFinishing()) {
            DialogUtils.showTextTwoButtonDialog(
                activity,
                R.string.approve_number,
                message,
                R.string.confirm,
                R.string.edit_number,
                confirmListener,
                dialogClickListener,
                false
            )
        }
    }

    /**
     * Stores the user's identity on the navigator, then shows the chosen stack entry. Nothing
     * happens if registrationActivity was never set.
     */
    private fun openRegistrationScreen(
        stack: RegistrationActivity.StackEnum,
        countryCodeArg: String?,
        userNumber: String?,
        userEmail: String?
    ) {
        if (registrationActivity != null) {
            // A null code keeps the country code the navigator already has. Number and e-mail are
            // overwritten on every call, so passing "" clears the identity that is not used.
            if (countryCodeArg != null) {
                getNavigator()?.setCountryCode(countryCodeArg)
            }
            getNavigator()?.setUserNumber(userNumber)
            getNavigator()?.setUserEmail(userEmail)
            getNavigator()?.show(stack)
        }
    }

    /**
     * Opens a progress dialog, normalizes and validates the input, then checks it with the server.
     * The branches below close that dialog when they finish.
     */
    private fun checkNumberAndProceed(
        countryCodeStr: String,
        phoneStr: String?,
        emailStr: String?,
        countryName: String?,
        countryIsoArg: String?
    ) {
        ContactsManager.setContactFlag(true)
        var checkText: String = ""
        // `resources` throws IllegalStateException when the fragment is detached. In that case the
        // dialog shows empty text instead of failing.
        try {
            checkText = resources.getString(R.string.progress_text_check_number)
        } catch (e: IllegalStateException) {
            Logger.error(logTag, e.message)
        } catch (e: Resources.NotFoundException) {
            Logger.error(logTag, e.message)
        }
        if (registrationActivity != null && !registrationActivity!!.isFinishing()) {
            ProgressDialogHelper.showProgress(
                registrationActivity,
                "", checkText, true
            )
        }
        var phoneNumber: String?
        var codeNumber: String? = null
        // Converting through Long drops leading zeros and rejects non-digits: "007" becomes "7",
        // while "" or " 12" makes both values null. A null phoneStr, as on the e-mail path, leaves
        // phoneNumber null without an exception.
        try {
            codeNumber = countryCodeStr.toLong().toString()
            phoneNumber = phoneStr?.toLong()?.toString()
        } catch (exception: NumberFormatException) {
            phoneNumber = null
            codeNumber = null
        }
        // If validation fails or there is no connection, the dialog opened above is closed.
        if (validateInput(phoneNumber, codeNumber)) {
            if (isNetworkConnected()) {
                hideKeyboard(userIdField)
                // Copies captured by the callbacks below.
                val finalCodeNumber: String? = codeNumber
                val finalPhoneNumber: String? = phoneNumber
                // AppConstants.vibrationEnabled chooses between checkNumberV3, which also sends
                // the e-mail, and checkNumber, whose reply separates new users from existing ones.
                if (AppConstants.vibrationEnabled) {
                    BaseCallScreenFragment.getSociosService()
                        .checkNumberV3(phoneNumber, emailStr, codeNumber, object : ResultCallback {
                            public override fun getResult(): Any? {
                                // Shows the progress dialog again on the current activity before
                                // the request runs.
                                val activity = getActivity()
                                if (activity != null && !activity.isFinishing()) {
                                    ProgressDialogHelper.showProgress(
                                        activity, "", checkText, true
                                    )
                                }
                                Logger.info(logTag, "REGISTRATION onPreExecute")
                                return null
                            }

                            public override fun handleResult(result: ServiceResult<*>?): Any? {
                                if (result != null) {
                                    if (result.isOk) {
                                        // The body is read as a string. "INVALID" rejects the
                                        // input, "true" means the account signs in with a
                                        // password, and any other value means it does not.
                                        if ((result.getBody() as String?) == "INVALID") {
                                            if (getActivity() != null && !getActivity()!!.isFinishing()) ProgressDialogHelper.dismissProgressDialog()
                                            showToastResAlt(R.string.invalid_number_new)
                                        } else {
                                            val signInWithPassword = (result.getBody() as String?) == "true"
                                            getNavigator()?.setCountryName(countryName)
                                            getNavigator()?.setSignInWithPassword(signInWithPassword)
                                            // E-mail stages continue to checkEmailAvailability,
                                            // which dismisses the dialog itself, with the
                                            // countryIso and countryCode fields. Phone stages ask
                                            // the user to confirm the number.
                                            if (registrationActivity?.regCurrentScreenEnum  == EMAIL || registrationActivity?.regCurrentScreenEnum  == BACK_TO_EMAIL) {
                                                getNavigator()?.getSignInWithPassword()
                                                    ?.let {
                                                        checkEmailAvailability(emailStr,
                                                            countryIso,
                                                            countryCode,
                                                            it
                                                        )
                                                    }
                                            } else {
                                                getNavigator()?.getSignInWithPassword()
                                                    ?.let { showPinConfirmDialog(finalCodeNumber,
                                                        finalPhoneNumber, it) }
                                                if ((getActivity() == null ||
                                                            !getActivity()!!.isFinishing())
                                                ) {
                                                    ProgressDialogHelper.dismissProgressDialog()
                                                }
                                            }
                                        }
                                    } else {
                                        // A reply that is not OK is reported as a server error.
                                        if (getActivity() != null && !getActivity()!!
                                                .isFinishing()
                                        ) ProgressDialogHelper.dismissProgressDialog()
                                        showToastResAlt(R.string.not_connected_server_error)
                                    }
                                } else {
                                    // With no result at all, the dialog is closed and nothing else
                                    // is shown.
                                    if (registrationActivity != null && !registrationActivity!!
                                            .isFinishing()
                                    ) {
                                        ProgressDialogHelper.dismissProgressDialog()
                                    }
                                    return null
                                }
                                return null
                            }
                        })
                } else {
                    BaseCallScreenFragment.getSociosService()
                        .checkNumber(phoneNumber, codeNumber, object : ResultCallback {
                            public override fun getResult(): Any? {
                                var checkTextInnerStatement = ""
                                try {
                                    checkTextInnerStatement =
                                        resources.getString(R.string.progress_text_check_number)
                                } catch (e: IllegalStateException) {
                                    Logger.error(logTag, e.message)
                                } catch (e: Resources.NotFoundException) {
                                    Logger.error(logTag, e.message)
                                }
                                if (getActivity() != null && !getActivity()!!
                                        .isFinishing()
                                ) {
                                    ProgressDialogHelper.showProgress(
                                        getActivity(),
                                        "",
                                        checkTextInnerStatement, true
                                    )
                                    Logger.info(logTag, "REGISTRATION onPreExecute")
                                }
                                return null
                            }

                            public override fun handleResult(result: ServiceResult<*>): Any? {
                                if (result.isOk) {
                                    // "INVALID" rejects the number and "NONE" marks a new user;
                                    // any other body is an existing user.
                                    if ((result.getBody() as String?) == "INVALID") {
                                        showToastResAlt(R.string.invalid_number_new)
                                    } else {
                                        val isNewUser: Boolean =
                                            (result.getBody() as String?) == "NONE"
                                        getNavigator()?.setIsNewUser(isNewUser)
                                        getNavigator()?.setCountryName(countryName)
                                        // Password sign-in is decided from stored info for the
                                        // joined code and number. For example, "1" + "5551234"
                                        // looks up "15551234", and status 0 means sign-in with a
                                        // password.
                                        val itemInfo = MainApplication.getStorageService()
                                            ?.getInfo(
                                                finalCodeNumber + finalPhoneNumber
                                            )
                                        val signInWithPassword = itemInfo != null && itemInfo.getStatus() == 0
                                        getNavigator()?.setSignInWithPassword(signInWithPassword)
                                        // New users confirm the number first; existing users go
                                        // straight to the password screen.
                                        if (isNewUser) {
                                            showPinConfirmDialog(
                                                finalCodeNumber,
                                                finalPhoneNumber,
                                                getNavigator()?.getSignInWithPassword()!!
                                            )
                                        } else {
                                            openRegistrationScreen(
                                                if ((getNavigator()?.getSignInWithPassword() ?: false)
                                                ) RegistrationActivity.StackEnum.ENTER_PASSWORD_SCREEN
                                                else RegistrationActivity.StackEnum.GENERATE_PASSWORD,
                                                finalCodeNumber,
                                                finalPhoneNumber,
                                                ""
                                            )
                                        }
                                    }
                                } else {
                                    showToastResAlt(R.string.not_connected_server_error)
                                }
                                // In this callback the dialog is closed after every outcome while
                                // the activity is alive.
                                if (getActivity() != null &&
                                    !getActivity()!!.isFinishing()
                                ) {
                                    ProgressDialogHelper.dismissProgressDialog()
                                }
                                Logger.info(logTag, "REGISTRATION onPostExecute")
                                return null
                            }
                        })
                }
            } else {
                // The connection dropped between confirmInput and this point, so the dialog is
                // closed and the user is told.
                if (registrationActivity != null && !registrationActivity!!
                        .isFinishing()
                ) {
                    ProgressDialogHelper.dismissProgressDialog()
                }
                showToastResAlt(R.string.not_connected)
            }
        } else {
            // Validation already showed any toast it needed, so only the dialog is closed here.
            if (registrationActivity != null && !registrationActivity!!
                    .isFinishing()
            ) {
                ProgressDialogHelper.dismissProgressDialog()
            }
        }
    }
}
