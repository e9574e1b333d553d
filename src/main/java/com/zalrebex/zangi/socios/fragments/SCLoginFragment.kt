/*
 * Runs a nickname-and-password screen that either creates a new account or signs in to an existing
 * one, chosen by loginScreen.hasAccount, and then moves the hosting registration activity to its
 * next screen. onCreateView builds the SCLoginScreen once, wires its fields and buttons back to
 * this fragment, and collects device details into fields through initDeviceInfo.
 * onContinueButtonClicked validates the text fields, copies them into nickname, password and
 * repeatPassword, and sends one request with all these fields. A successful reply stores the
 * access token and number in the profile service and gives a profile to the RegistrationNavigator.
 * A sign-in with both an email and a sponsor goes on through requestSociosProfile, loadFriendList
 * and saveFriend before switching to HTTP_REGISTRATION_OK.
 */
package com.zalrebex.zangi.socios.fragments

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.http.ProfileRecuestObject
import com.zalrebex.zangi.core.model.http.SCGetFriendModel
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.BitmapCache
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.register.RegistrationNavigator
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.ZCollectionView
import com.zalrebex.zangi.socios.components.ZTextFieldListener
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import com.zalrebex.zangi.socios.screens.SCLoginScreen
import com.zalrebex.zangi.socios.utils.ProfileSerializer
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.utils.UIUtils
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.ArrayList
import java.util.UUID

/**
 * Acts as the screen's RegistrationDelegate and as the ZTextFieldListener of its three text
 * fields; several overrides only forward to the RegistrationDelegate defaults through
 * super<RegistrationDelegate>.
 */
class SCLoginFragment : SCBaseFragment(), RegistrationDelegate, ZTextFieldListener {
    /**
     * Checked with isInitialized in onCreateView, so the screen is built once per fragment
     * instance and reused when the view is created again.
     */
    private lateinit var loginScreen: SCLoginScreen

    /**
     * Captured when the screen is first built, falling back to the application's main context;
     * used for toasts and string lookups.
     */
    private var fragmentContext: Context? = null

    /**
     * These fields hold request parameters filled by initDeviceInfo; countryIso is also re-read
     * before each request, and both request methods send nothing if any field they check is null.
     */
    private var countryIso: String? = null
    private var udid: String? = null
    private var deviceInfo: String? = null
    private var osVersion: String? = null
    private var appVersion: String? = null
    private var engineVersionUrl: String? = null
    private var encodedUserAgent: String? = null
    private var platformType: String? = null
    private var modelSdk: String? = null
    private var clientId: String? = null

    /**
     * Assigned only by validateInputs, and only for fields that pass the length check, so a value
     * from an earlier attempt stays until that field passes again.
     */
    private var nickname: String? = null
    private var password: String? = null
    private var repeatPassword: String? = null
    /**
     * Set to true in initDeviceInfo and sent as the final flag of both requests.
     */
    private var fromSocios = false

    /**
     * Stays null when the fragment has no arguments, and onCreateView then treats it as true.
     */
    private var haveSubscription: Boolean? = null

    /**
     * Log tag for Logger.error, taken from the SCLoginScreen class name.
     */
    private val logTag: String? = SCLoginScreen::class.java.canonicalName

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The arguments are read before super.onCreate; Bundle.getBoolean returns false for a missing
     * key, so arguments without "haveSubscription" give false, not null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val arg = arguments
        if (arg != null) {
            haveSubscription = arg.getBoolean("haveSubscription")
        }
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The screen frame is sized screenWidth wide by the navigationBarHeight setting.
        val h = BaseScreen.getSettings().navigationBarHeight;
        val width = BaseScreen.getSettings().screenWidth
        // The return value of setBoolean is used as isAppEnded, and the up arrow is shown only
        // when it is false.
        val isAppEnded = NotificationHelper.getInstance().profileService.setBoolean("SUBSCRIPTION_IS_ENDED", false)
        setHomeAsUp(!isAppEnded)

        // Only an explicit false turns the flag off: null gives true, true gives true, false gives
        // false.
        var isHaveSubscription = true
        if (haveSubscription != null && haveSubscription != true) {
            isHaveSubscription = false
        }

        // On the first call the screen is built and added to mainView; later calls skip all of
        // this and return the same mainView.
        if (!this::loginScreen.isInitialized) {
            super.onCreateView(inflater, container, savedInstanceState)
            fragmentContext = context ?: MainApplication.getMainContext()
            loginScreen = SCLoginScreen(fragmentContext!!, isHaveSubscription)
            loginScreen.frame = Frame(0f, 0f, width, h)
            // All four delegates are WeakReferences, so the screen and its fields do not keep this
            // fragment reachable.
            loginScreen.delegate = WeakReference(this)
            loginScreen.userNameField.zDelegate = WeakReference(this)
            loginScreen.passwordField.zDelegate = WeakReference(this)
            loginScreen.repeatPasswordField.zDelegate = WeakReference(this)
            // This must run after loginScreen is assigned because it touches both password fields;
            // they start masked and the checkbox below toggles both together.
            setPasswordVisible(false)
            loginScreen.showPasswordCheckBox?.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    setPasswordVisible(isChecked)
                }
            })
            // Needs an attached activity for getRegistrationScreen to supply countryIso; otherwise
            // countryIso stays null until it is re-read before a request.
            initDeviceInfo()

            // A tap on the content area outside the fields dismisses the keyboard, but only when
            // one of the three fields has focus.
            loginScreen.contentView.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    hideKeyboardIfFocused()
                }
            })

            // The forgot-password link switches the registration stack to
            // SC_FORGOT_PASSWORD_SCREEN.
            loginScreen.forgotPassword.setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SC_FORGOT_PASSWORD_SCREEN)
                }
            })

            val window = activity?.window
            window?.setSoftInputMode(15)
            mainView.addView(loginScreen)
        }

        return mainView
    }

    /**
     * Compares the raw field texts, and callers run it before validateInputs, so a mismatch such
     * as "secret1" against "secret2" is reported even when both are long enough.
     */
    private fun checkPasswordsMatch(): Boolean {
        if (loginScreen.repeatPasswordField.text.toString() != loginScreen.passwordField.text.toString()) {
            BaseScreen.showCustomToast(fragmentContext, fragmentContext?.getString(R.string.sc_password_do_not_match))
            return false
        }
        return true
    }

    /**
     * Loads the persisted device id and fills the request fields that do not change between
     * attempts.
     */
    private fun initDeviceInfo() {
        udid = BaseScreen.getSettings().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)

        // A missing id is generated once as a random UUID and stored, so later runs send the same
        // id.
        if (udid == null) {
            udid = UUID.randomUUID().toString()
            BaseScreen.getSettings().setString("PHONE_UDID.com.beint.zangi.core.c.b", udid, true)
        }

        // Only URLEncoder.encode can throw here; if it does, encodedUserAgent stays null and a
        // later request stops at its null check with the server error dialog.
        try {
            fromSocios = true
            deviceInfo = Build.MANUFACTURER + " " + Build.DEVICE
            osVersion = Build.VERSION.RELEASE
            appVersion = "2.3.4"
            engineVersionUrl = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
            platformType = "2"
            modelSdk = DeviceManager.modelSDKString
            // Defaults to an empty string when no registration id is stored; clientId is not part
            // of either null check.
            clientId = ZangiEngine.getInstance().profileService.getString(PreferenceKeys.REGISTRATION_ID_KEY, "")
            // savedLanguage is URL-encoded as UTF-8 and sent in the user-agent parameter.
            encodedUserAgent = URLEncoder.encode(savedLanguage, "UTF-8")
            countryIso = getRegistrationScreen()?.countryIso
        } catch (e: UnsupportedEncodingException) {
            Logger.error(logTag, e.toString())
        }
    }

    /**
     * Checks run in the order match, length, then spaces, and each failure shows its own message
     * and returns before anything is sent.
     */
    private fun registerNewAccount() {
        if (!checkPasswordsMatch()) {
            return
        }

        if (!validateInputs(true)) {
            return
        }

        if (!validateNoSpaces(true)) {
            return
        }

        // The progress bar is shown before the field check below, so every path after this point
        // hides it again.
        loginScreen.showProgressBar(true)
        // Re-read from the activity for each attempt instead of relying on the value from
        // initDeviceInfo.
        countryIso = getRegistrationScreen()?.countryIso
        // Registration needs repeatPassword as well; if any checked field is null, no request is
        // made and, when attached, the server error dialog is shown.
        if (countryIso != null && osVersion != null && appVersion != null && platformType != null &&
            udid != null && nickname != null && password != null && repeatPassword != null &&
            engineVersionUrl != null && encodedUserAgent != null && deviceInfo != null) {

            BaseScreen.getSociosService().requestScCreateNewAccunt(nickname, password, repeatPassword,
                countryIso, udid, deviceInfo, appVersion, osVersion, engineVersionUrl, encodedUserAgent, platformType, clientId, fromSocios, object : ResultCallback {
                    // Shows a blocking progress dialog with the verify text; if the fragment is
                    // detached, resources throws IllegalStateException and the text stays empty,
                    // and the dialog is skipped when the activity is gone or finishing.
                    override fun getResult(): Any? {
                        var verificationutt = ""
                        try {
                            verificationutt = resources.getString(R.string.progress_text_set_verify)
                        } catch (ex: IllegalStateException) {
                            Logger.error(logTag, ex.message)
                        } catch (ex: Resources.NotFoundException) {
                            Logger.error(logTag, ex.message)
                        }
                        val activity2 = activity
                        if (activity2 == null || activity2.isFinishing) return null
                        ProgressDialogHelper.showProgress(activity2, "", verificationutt, true)
                        return null
                    }

                    // Dismisses the progress dialog first, then branches: a null result counts as
                    // no server connection, an ok result completes the account, and anything else
                    // is mapped from its message code.
                    override fun handleResult(result: ServiceResult<*>?): Any? {
                        ProgressDialogHelper.dismissProgressDialog()
                        if (result != null) {
                            if (result.isOk) {
                                // The access token is stored under the password identity key, and
                                // the returned number under both the username and display-name
                                // keys.
                                val signInResponse = result.body as SignInResponse
                                ZangiEngine.getInstance().profileService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.accessToken)
                                ZangiEngine.getInstance().profileService.setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", signInResponse.number)
                                ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", signInResponse.number)
                                getRegistrationScreen()!!.userNumber = signInResponse.number
                                NotificationHelper.getInstance().profileService.setString("SC_REFERENCE_CODE", signInResponse.inviteUrl, true)
                                // Passed on only when it is non-empty, so an empty list leaves the
                                // navigator's current value unchanged.
                                if (signInResponse.virtualNetworkList != null && !signInResponse.virtualNetworkList!!.isEmpty()) {
                                    getRegistrationScreen()?.virtualNetworkList = signInResponse.virtualNetworkList
                                }
                                getRegistrationScreen()?.nickName = nickname
                                // The profile for a new account is built locally from the typed
                                // nickname, keyed by the returned number, instead of being loaded.
                                val profile = Profile()
                                profile.nickName = nickname
                                profile.key = signInResponse.number
                                getRegistrationScreen()?.setUSerProfile(profile)
                                ContactCache.reload()

                                // A new account always continues to the email screen.
                                getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_EMAIL_SCREEN)
                                loginScreen.showProgressBar(false)

                            } else {
                                val errorMsg = result.message
                                // Only these five codes show a dialog; any other message shows
                                // nothing, and the progress bar is still hidden below.
                                when (errorMsg) {
                                    "SHORT_NICKNAME" -> DialogUtils.showMessageDialog(activity, R.string.sc_short_name, true)
                                    "INVALID_NICKNAME" -> DialogUtils.showMessageDialog(activity, R.string.scr_invalid_nickname, true)
                                    "SHORT_PASSWORD" -> DialogUtils.showMessageDialog(activity, R.string.sc_short_password, true)
                                    "INVALID_PASSWORD" -> DialogUtils.showMessageDialog(activity, R.string.sc_invalid_password, true)
                                    "USER_ALREADY_EXIST" -> DialogUtils.showMessageDialog(activity, R.string.sc_user_does_not_exist_registration, true)
                                }
                                loginScreen.showProgressBar(false)
                            }
                        } else {
                            // Reached when the service delivers no result at all.
                            showAlertDialog(R.string.not_connected_server_error)
                            loginScreen.showProgressBar(false)
                        }
                        return null
                    }
                }
            )
        } else {
            if (activity != null) {
                loginScreen.showProgressBar(false)
                DialogUtils.showMessageDialog(activity, R.string.not_connected_server_error, true)
            }
        }
    }

    /**
     * Works like registerNewAccount but skips the match check and passes false, so repeatPassword
     * is neither read nor required.
     */
    private fun signInWithNickname() {
        if (!validateInputs(false)) return

        if (!validateNoSpaces(false)) {
            return
        }

        loginScreen.showProgressBar(true)
        countryIso = getRegistrationScreen()?.countryIso
        // Unlike registration, this check leaves out repeatPassword.
        if (countryIso != null && osVersion != null && appVersion != null && platformType != null &&
            udid != null && nickname != null && password != null  &&
            engineVersionUrl != null && encodedUserAgent != null && deviceInfo != null) {
            BaseScreen.getSociosService().requestScSignInByNicknamePassword(nickname, password,
                countryIso, udid, deviceInfo, appVersion, osVersion, engineVersionUrl, encodedUserAgent, platformType, clientId, fromSocios, object : ResultCallback {
                    override fun getResult(): Any? {
                        var verificationutt1 = ""
                        try {
                            verificationutt1 = resources.getString(R.string.progress_text_set_verify)
                        } catch (ex: IllegalStateException) {
                            Logger.error(logTag, ex.message)
                        } catch (ex: Resources.NotFoundException) {
                            Logger.error(logTag, ex.message)
                        }
                        val activity2 = activity
                        if (activity2 == null || activity2.isFinishing) return null
                        ProgressDialogHelper.showProgress(activity2, "", verificationutt1, true)
                        return null
                    }

                    override fun handleResult(result: ServiceResult<*>?): Any? {
                        ProgressDialogHelper.dismissProgressDialog()
                        if (result != null) {
                            if (result.isOk) {
                                // Stores the same three identity keys as registration, plus the
                                // returned email on the navigator.
                                val signInResponse = result.body as SignInResponse
                                ZangiEngine.getInstance().profileService.setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.accessToken)
                                ZangiEngine.getInstance().profileService.setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", signInResponse.number)
                                ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", signInResponse.number)
                                getRegistrationScreen()!!.userNumber = signInResponse.number
                                getRegistrationScreen()?.userEmail = signInResponse.email
                                NotificationHelper.getInstance().profileService.setString("SC_REFERENCE_CODE", signInResponse.inviteUrl, true)
                                if (signInResponse.virtualNetworkList != null && !signInResponse.virtualNetworkList!!.isEmpty()) {
                                    getRegistrationScreen()?.virtualNetworkList = signInResponse.virtualNetworkList
                                }
                                // Reuses the locally stored profile for the returned number when
                                // there is one, else starts from an empty Profile.
                                var profile = ProfileService.getInstance().getProfile(signInResponse.number)
                                if (profile == null) {
                                    profile = Profile()
                                }
                                // Chooses the next step: an empty email goes to the email screen;
                                // an email with a null sponsor goes to the promo page; an email
                                // with a sponsor fetches the profile and friends first.
                                if (TextUtils.isEmpty(signInResponse.email)) {
                                    ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", signInResponse.number, true)
                                    getRegistrationScreen()?.setUSerProfile(profile)
                                    ContactCache.reload()
                                    loginScreen.showProgressBar(false)
                                    getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_EMAIL_SCREEN)
                                } else if (signInResponse.sponsor == null) {
                                    ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", signInResponse.number, true)
                                    getRegistrationScreen()?.setUSerProfile(profile)
                                    ContactCache.reload()
                                    loginScreen.showProgressBar(false)
                                    getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_PROMO_PAGE)
                                } else {
                                    // The bitmap cache is cleared before the profile fetch, and
                                    // the progress bar stays visible until requestSociosProfile or
                                    // loadFriendList hides it.
                                    BitmapCache.clearCache()
                                    requestSociosProfile(signInResponse.number, profile)
                                }


                            } else {
                                Logger.info("marek", "requestLogin---error  >            " + result.message)
                                val errorMsg = result.message
                                // Only these three codes show a dialog; any other message just
                                // hides the progress bar.
                                when (errorMsg) {
                                    "USER_DOES_NOT_EXIST" -> DialogUtils.showMessageDialog(activity, R.string.sc_user_username_or_password, true)
                                    "INVALID_NICKNAME" -> DialogUtils.showMessageDialog(activity, R.string.scr_invalid_nickname, true)
                                    "INTERNAL_ERROR" -> DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                                }
                                loginScreen.showProgressBar(false)
                            }
                        } else {
                            loginScreen.showProgressBar(false)
                            showAlertDialog(R.string.not_connected_server_error)
                        }
                        return null
                    }
                }
            )
        } else {
            if (activity != null) {
                Logger.info("tobin", "                  requestLogin     ")
                loginScreen.showProgressBar(false)
                DialogUtils.showMessageDialog(activity, R.string.not_connected_server_error, true)
            }
        }
    }

    /**
     * Works on the values stored by validateInputs, so it must run after that method; a single
     * space anywhere in a checked value fails it.
     */
    private fun validateNoSpaces(checkRepeat: Boolean): Boolean {
        if (nickname != null && nickname!!.contains(" ") && activity != null) {
            loginScreen.showProgressBar(false)
            DialogUtils.showMessageDialog(activity, R.string.space_is_not_allowed, true)
            return false
        }

        if (password != null && password!!.contains(" ") && activity != null) {
            loginScreen.showProgressBar(false)
            DialogUtils.showMessageDialog(activity, R.string.space_is_not_allowed, true)
            return false
        }

        // repeatPassword is checked only for registration, matching the checkRepeat flag given to
        // validateInputs.
        if (checkRepeat && repeatPassword != null && repeatPassword!!.contains(" ") && activity != null) {
            loginScreen.showProgressBar(false)
            DialogUtils.showMessageDialog(activity, R.string.space_is_not_allowed, true)
            return false
        }
        return true
    }

    /**
     * Checks username, password and, when asked, the repeat field in that order, and stops at the
     * first field that is too short with its own toast.
     */
    private fun validateInputs(checkRepeat: Boolean): Boolean {
        if (!isValidLength(loginScreen.userNameField.text.toString())) {
            BaseScreen.showCustomToast(fragmentContext, fragmentContext?.getString(R.string.sc_short_name))
            return false
        } else {
            // The nickname is stored lowercased, so "AliceB" is sent as "aliceb", while passwords
            // are kept exactly as typed.
            nickname = loginScreen.userNameField.text.toString().toLowerCase()
        }

        if (!isValidLength(loginScreen.passwordField.text.toString())) {
            BaseScreen.showCustomToast(fragmentContext, fragmentContext?.getString(R.string.sc_short_password))
            return false
        } else {
            password = loginScreen.passwordField.text.toString()
        }

        if (checkRepeat) {
            if (!isValidLength(loginScreen.repeatPasswordField.text.toString())) {
                BaseScreen.showCustomToast(fragmentContext, fragmentContext?.getString(R.string.sc_short_password))
                return false
            } else {
                repeatPassword = loginScreen.repeatPasswordField.text.toString()
            }
        }
        return true
    }

    /**
     * Needs at least six characters: "alice" (5) fails, "alice1" passes, and an empty string
     * fails.
     */
    private fun isValidLength(text: String): Boolean {
        return !TextUtils.isEmpty(text) && text.length >= 6

    }

    /**
     * Does nothing unless one of the three fields has focus; the token comes from the activity's
     * currently focused view.
     */
    private fun hideKeyboardIfFocused() {
        if (loginScreen.userNameField.isFocused || loginScreen.passwordField.isFocused ||
            loginScreen.repeatPasswordField.isFocused ) {
            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            //Find the currently focused view, so we can grab the correct window token from it.
            var view = activity!!.currentFocus
            imm.hideSoftInputFromWindow(view!!.windowToken, 0)
        }
    }

    /**
     * Returns the host activity as a RegistrationActivity only while it is attached and not
     * finishing, and null otherwise; the host must be a RegistrationActivity for the cast to
     * succeed.
     */
    fun getRegistrationScreen(): RegistrationNavigator? {
        return if (activity != null && !activity!!.isFinishing) activity as RegistrationActivity? else null
    }

    override fun onTextChangetListner(text: CharSequence?) {
        super<RegistrationDelegate>.onTextChangetListner(text)
    }

    /**
     * The back key navigates like the back button, and every key code, not only back, returns
     * true.
     */
    override fun onZTextFieldKeyDown(keyCode: Int, keyEvent: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackBtnClick()
        }
        return true
    }

    /**
     * Without a network connection this only shows a toast; otherwise it tells the navigator which
     * flow follows before starting it.
     */
    override fun onContinueButtonClicked() {
        super<RegistrationDelegate>.onContinueButtonClicked()

        if (isNetworkConnected()) {
            // hasAccount false means the registration flow, and true means sign-in.
            if (!loginScreen.hasAccount) {
                getRegistrationScreen()?.isOpenAppOrNextRegistrationScreen(false)
                registerNewAccount()
            } else {
                getRegistrationScreen()?.isOpenAppOrNextRegistrationScreen(true)
                signInWithNickname()
            }

            // The keyboard is hidden after the request has been started, whatever the validation
            // result.
            hideKeyboardIfFocused()
        } else {
            BaseScreen.showCustomToastRes(fragmentContext, R.string.not_connected)
        }
    }

    /**
     * Skipping only dismisses the keyboard; it does not navigate.
     */
    override fun onSkipButtonClicked() {
        hideKeyboardIfFocused()
    }

    override fun onLinkTextClick(url: String) {
        super<RegistrationDelegate>.onLinkTextClick(url)
    }

    /**
     * Back always returns to the registration subscription screen.
     */
    override fun onBackBtnClick() {
        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.SHOW_SC_REGISTRATION_SUBSCRIPTION_SCREEN)
    }

    override fun onKeepCheckBoxClick(check: Boolean) {
        super<RegistrationDelegate>.onKeepCheckBoxClick(check)
    }

    override fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, delay: Int) {
        super<RegistrationDelegate>.onStatusScreenGenderItemModel(model, list, delay)
    }

    override fun collectionViewItemClick(indexPath: Int, collectionView: ZCollectionView<SociosListItem>?, row: SociosListItem?) {
        super<RegistrationDelegate>.collectionViewItemClick(indexPath, collectionView, row)
    }

    override fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return super<RegistrationDelegate>.getOpenedItemViewType(model)
    }

    /**
     * Both password fields are always switched together, so the repeat field never differs from
     * the main one.
     */
    fun setPasswordVisible(isVisible: Boolean) {
        if (isVisible) {
            UIUtils.setPasswordVisibility(loginScreen.passwordField, true)
            UIUtils.setPasswordVisibility(loginScreen.repeatPasswordField, true)
        } else {
            UIUtils.setPasswordVisibility(loginScreen.passwordField, false)
            UIUtils.setPasswordVisibility(loginScreen.repeatPasswordField, false)
        }
    }

    override fun onBackgroundClick() {
        super<RegistrationDelegate>.onBackgroundClick()
        hideKeyboardIfFocused()
    }

    override fun onZTextFieldTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Last step of a sign-in that has both an email and a sponsor; it fetches the server's friend
     * list, stores contacts, then finishes the registration stack.
     */
    fun loadFriendList() {
        BaseScreen.getSociosService().requestScGetFriendList(object : ResultCallback {
            override fun getResult(): Any? {
                return null
            }

            // On an ok result it reloads the contact cache, hides the progress bar and shows
            // HTTP_REGISTRATION_OK; an error shows a dialog only for INTERNAL_ERROR.
            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        val list = ZangiEngine.getInstance().transportService.getAllContactsList()
                        // When the message is USER_HAVE_NO_FRIENDS, the body is not read and no
                        // contacts are saved.
                        if (result.message != "USER_HAVE_NO_FRIENDS") {
                            val responce = result.body as ArrayList<SCGetFriendModel>
                            // Friends are saved only when there are no local contacts or the
                            // server returns more: 3 local and 5 received saves all 5, while 5
                            // local and 5 received saves none.
                            if (list.isEmpty() || responce.size > list.size) {
                                for (friendModel in responce) {
                                    saveFriend(friendModel)
                                }
                            }
                        }
                        // These steps run for every ok result, including the no-friends case.
                        ContactCache.reload()
                        loginScreen.showProgressBar(false)
                        getRegistrationScreen()?.show(RegistrationActivity.StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        when (result.message) {
                            "INTERNAL_ERROR" -> DialogUtils.showMessageTextDialog(activity, "INTERNAL_ERROR", true)
                        }
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                }
                return null
            }
        })
    }

    /**
     * Fetches the server profile for the signed-in number and, on success, goes on to
     * loadFriendList.
     */
    fun requestSociosProfile(phoneNumber: String?, profile: Profile) {
        // An empty or null number returns at once, and no request is sent.
        if (TextUtils.isEmpty(phoneNumber)) {
            return
        }

        BaseScreen.getSociosService().requestGetSociosProfie(phoneNumber, object : ResultCallback {
            override fun getResult(): Any? {
                return null
            }

            // On success the display name is set to the number and the navigator receives the
            // profile built by ProfileSerializer from the response; on failure the progress bar is
            // hidden.
            override fun handleResult(result: ServiceResult<*>?): Any? {
                if (result != null) {
                    if (result.isOk) {
                        // The body must be a ProfileRecuestObject for this cast to succeed.
                        val res = result.body as ProfileRecuestObject
                        ZangiEngine.getInstance().profileService.setString("IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b", phoneNumber, true)
                        getRegistrationScreen()?.setUSerProfile(ProfileSerializer.fromRequest(res))
                        loadFriendList()
                    } else {
                        when (result.message) {
                            "INTERNAL_ERROR" -> DialogUtils.showMessageDialog(activity, R.string.sc_internal_error, true)
                        }

                        loginScreen.showProgressBar(false)
                    }
                } else {
                    showAlertDialog(R.string.not_connected_server_error)
                    loginScreen.showProgressBar(false)
                }
                return null
            }
        })
    }

    /**
     * Friends whose status is REQUESTDECLINE, SENDCANCEL, FRIEND_DELETE or NONE are skipped
     * entirely; any other status stores a profile and a contact.
     */
    fun saveFriend(scGetFriendModel: SCGetFriendModel) {
        if (scGetFriendModel.status != FriendRequestType.REQUESTDECLINE.code && scGetFriendModel.status != FriendRequestType.SENDCANCEL.code &&
            scGetFriendModel.status != FriendRequestType.FRIEND_DELETE.code && scGetFriendModel.status != FriendRequestType.NONE.code) {
            val profile = Profile()
            profile.nickName = scGetFriendModel.nickname
            profile.firstName = scGetFriendModel.firstname
            profile.lastName = scGetFriendModel.lastname
            profile.img = scGetFriendModel.avatarHash
            val fromDb = BaseScreen.getZangiProfileService().getProfile(scGetFriendModel.number)
            // A number with no stored profile gets state 2 and is both updated through
            // locationService and saved with "avatar".
            if (fromDb == null) {
                profile.state = 2
                ZangiEngine.getInstance().locationService.updateProfile(profile, scGetFriendModel.number)
                ProfileService.getInstance().saveProfile(profile, scGetFriendModel.number, "avatar")
            } else {
                // A stored null avatar is changed to "" so that any non-null incoming hash counts
                // as a change below.
                if (fromDb.img == null) {
                    fromDb.img = ""
                }
                // A known profile is saved again only when the incoming avatar hash differs from
                // the stored one.
                if (profile.img != null && profile.img != fromDb.img) {
                    ProfileService.getInstance().saveProfile(profile, scGetFriendModel.number, "avatar")
                }
            }

            // Builds one contact holding a single ContactNumber, using the nickname as first name
            // and the number as display number, ppUriSuffix and full number.
            val contact = ZangiContact()
            contact.firstName = scGetFriendModel.nickname
            contact.lastName = ""
            contact.displayNumber = scGetFriendModel.number
            val number = scGetFriendModel.number
            // The number must be all digits or toLong throws NumberFormatException; a null number
            // leaves extId null.
            contact.extId = number?.toLong()
            contact.inviteFriendsStatus = scGetFriendModel.status
            // The referred flag is stored as 1 or 0.
            contact.setIsMyRefer(if (scGetFriendModel.referred) 1 else 0)
            contact.ppUriSuffix = scGetFriendModel.number
            val phone = ContactNumber()
            phone.setName(scGetFriendModel.nickname)
            phone.number = scGetFriendModel.number
            phone.email = scGetFriendModel.email
            phone.fullNumber = scGetFriendModel.number
            phone.profile = profile
            // The profile built above is attached to the number, and the contact is saved or
            // updated through the transport service with true.
            val contactNumbers: ArrayList<ContactNumber> = ArrayList()
            contactNumbers.add(phone)
            contact.numbers = contactNumbers
            NotificationHelper.getInstance().transportService.saveOrUpdateContact(contact, true)
        }
    }

}
