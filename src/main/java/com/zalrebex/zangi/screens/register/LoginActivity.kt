/*
 * Runs a sign-in and registration flow as one activity that hosts a stack of fragments. showScreen
 * maps each LoginScreenType to a fragment, and replaceFragment places it and pushes it onto the
 * back stack under a tag. The child fragments call back through the RegisterScreenListener
 * methods, which store the user's data in fields that later screens and the login request read.
 * loginByPassword sends the credentials and saves the returned token and number, then
 * saveInfoAndStartEngine runs RegistrationOkAsync to save the session and choose the next screen.
 * finishActivityWithResult starts or restarts engine services, hands back RESULT_OK with a
 * navigation target, and closes the activity.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.NavigationTarget
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.info.ItemInfo
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.interfaces.ResultCallback
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.managers.SessionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.ArrayList
import java.util.UUID

/**
 * The activity acts as the listener for every fragment it creates, so all state for the flow lives
 * in the fields below and not in the fragments.
 */
class LoginActivity : AppModeNotifierActivity(), RegisterScreenListener {

    private val TAG = LoginActivity::class.java.getSimpleName()
    /**
     * These fields default to empty and are filled by setUserData; getUserID, the PIN screen
     * bundle and SessionManager.login all read them.
     */
    private var regionCode: String = ""
    private var countryCode: String = ""
    private var countryName: String = ""
    private var userNumber: String = ""
    private var userEmail: String = ""
    /**
     * Set only by loginByPassword; RegistrationOkAsync reads it to decide the status it stores.
     */
    private var password: String = ""
    /**
     * Passed to SessionManager.login as the new-user flag; the background task uses false instead
     * when the activity has already been collected.
     */
    private var isNewUser = true
    /**
     * Defaults to Email and is changed through setEnum. Its ordinal is sent to the PASSWORD and
     * PIN screens, and the FIND_CONTACT branch checks it.
     */
    private var screenEnum: LoginScreenType = LoginScreenType.Email
    /**
     * Comes from setVirtualNetworkList, or from the sign-in response when that list is non-empty;
     * the whole list is passed to SessionManager.login.
     */
    private var virtualNetworkList: MutableList<VirtualNetwork>? = null
    /**
     * Holds the latest RegistrationOkAsync so that saveInfoAndStartEngine can cancel the previous
     * one before starting a new one.
     */
    private var regOkAsyncTask: AsyncTask<Void, Void, Void>? = null
    /**
     * Read once when the activity is built: true only when location is enabled and
     * GETTING_STARTED_IS_ENDED is not yet saved as true. gettingStartedEnded saves that flag but
     * does not change this field on the current instance.
     */
    private val mIsGettingStartedEnable: Boolean = (AppConstants.locationEnabled
            && !Engine.getInstance().getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false))
    private var signInScreen: SignInFragment? = null
    /**
     * One instance is shared by the Email and Phone screens, and it is also read for savedLanguage
     * and hideKeyboard.
     */
    private var enterEmailScreen: EnterEmailFragment? = null

    /**
     * Entry screens call this to store the user's data before the PIN or password step.
     */
    override fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String) {
        this.regionCode = regionCode
        this.countryCode = countryCode
        this.countryName = countryName
        this.userNumber = userNumber
        this.userEmail = userEmail

    }

    /**
     * Clears the saved registration data first, so the PIN screen starts from nothing, and then
     * pushes that screen.
     */
    override fun forgotButtonClickInPasswordScreen() {
        deleteKillAppData()
        goToPinScreen()
    }

    /**
     * Writes null to both keys. REGISTER_OK also calls this before the session is saved.
     */
    private fun deleteKillAppData() {
        Engine.getInstance().getConfigurationService().setString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().getConfigurationService().setString("KILL_TIMER_TIME", null, true)
    }

    /**
     * Keeps the given list reference, which may be null.
     */
    override fun setVirtualNetworkList(virtualNetworkList: ArrayList<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    /**
     * Request code 1041 closes the activity with RESULT_OK and the home target; any other code is
     * only passed to super.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1041) {
            showScreen(LoginScreenType.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    override fun setEnum(enum: LoginScreenType) {
        this.screenEnum = enum
    }

    /**
     * With one back-stack entry, the app is sent to the background so the container is never left
     * empty. With two entries, the email screen's keyboard is hidden before the normal pop.
     */
    override fun onBackPressed() {
        val fragmentManager = getSupportFragmentManager()
        if (fragmentManager?.backStackEntryCount == 1) {
            AbstractZangiActivity.goToBackground()
        } else {
            if (fragmentManager?.backStackEntryCount == 2) {
                enterEmailScreen?.hideKeyboard()
            }
            super.onBackPressed()
        }
    }

    /**
     * Reaches the activity only through a weak reference, so the running task does not keep it
     * alive. Every field is read through that reference, which means null values are passed once
     * the activity is collected.
     */
    class RegistrationOkAsync() : AsyncTask<Void, Void, Void>() {
        private var finishOnSuccess: Boolean = false
        private var showPermissionFlow: Boolean = false
        private var activityRef: WeakReference<LoginActivity>? = null

        /**
         * The isRegistration argument is stored as showPermissionFlow. saveInfoAndStartEngine uses
         * (true, false) after a sign-in with both permissions granted, and (false, true)
         * otherwise.
         */
        constructor(parent: LoginActivity, finishOnSuccess: Boolean, isRegistration: Boolean) : this() {
            activityRef = WeakReference(parent)
            this.finishOnSuccess = finishOnSuccess
            this.showPermissionFlow = isRegistration
        }

        /**
         * Runs on a worker thread. It reads the access token that loginByPassword saved under the
         * IDENTITY_PASSWORD key and passes it to SessionManager.login as the password. The
         * nickname set on ItemInfo is getUserID.
         */
        protected override fun doInBackground(vararg params: Void?): Void? {
            val password = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "")
            val itemsInfo = ItemInfo()
            itemsInfo.setNickname(activityRef?.get()?.getUserID())
            itemsInfo.setEmail(activityRef?.get()?.userEmail)
            // 0 when no password or an empty one was entered, otherwise 1
            itemsInfo.setStatus(if (activityRef?.get()?.password != null && activityRef?.get()?.password?.isEmpty() != true) 1 else 0)
            SessionManager.login(itemsInfo, activityRef?.get()?.userNumber, activityRef?.get()?.countryCode, activityRef?.get()?.countryName, activityRef?.get()?.regionCode, activityRef?.get()?.isNewUser ?: false, password, activityRef?.get()?.virtualNetworkList)
            return null
        }

        /**
         * Runs on the main thread after the session is saved. finishOnSuccess closes the activity
         * with the home target, and showPermissionFlow chooses the next registration screen.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if (finishOnSuccess) {
                if (activityRef?.get() != null && activityRef?.get()?.isFinishing!!) {
                    ProgressDialogHelper.dismissProgressDialog()
                }
                activityRef?.get()?.finishActivityWithResult(Activity.RESULT_OK, NavigationTarget.SHOW_HOME_SCREEN)
            }
            if (showPermissionFlow) {
                // Contacts is checked before storage, so when both are missing the contacts screen
                // comes first. A later call checks storage again.
                val isContactsPermissionGranted = PermissionHelper.checkPermission(activityRef?.get(), 1006, false, null)
                val isStoragePermissionGranted = PermissionHelper.checkPermission(activityRef?.get(), 1007, false, null)


                if (!isContactsPermissionGranted) {
                    activityRef?.get()?.showScreen(LoginScreenType.CONTACTS_PERMISSION)
                } else if (!isStoragePermissionGranted) {
                    activityRef?.get()?.showScreen(LoginScreenType.STORAGE_PERMISSION)
                } else {
                    // Once both permissions are granted, the profile screen is shown when getting
                    // started is enabled; otherwise the activity finishes with the home target.
                    if (activityRef?.get()?.getMIsGettingStartedEnable() != null
                            && activityRef?.get()?.getMIsGettingStartedEnable()!!) {
                        activityRef?.get()?.showScreen(LoginScreenType.ADD_PROFILE)
                    } else {
                        activityRef?.get()?.showScreen(LoginScreenType.FINISH_ACTIVITY_WITH_RESULT)
                    }
                }
            }

        }
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it saves the flag and pops the
     * GETTING_STARTED entry together with everything above it, which works because replaceFragment
     * used that name as the back-stack name. It then shows sign-in.
     */
    override fun gettingStartedEnded() {
        if (supportFragmentManager != null && !isFinishing) {
            Engine.getInstance().getConfigurationService().setBoolean("GETTING_STARTED_IS_ENDED", true, true)
            supportFragmentManager.popBackStack(LoginScreenType.GETTING_STARTED.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
            showScreen(LoginScreenType.SIGNIN)
        }
    }

    /**
     * Gives RegistrationOkAsync access to the flag that was fixed when the activity was built.
     */
    fun getMIsGettingStartedEnable(): Boolean {
        return mIsGettingStartedEnable
    }

    /**
     * Each branch builds a fragment or reuses one, sets this activity as its listener, and passes
     * the screen type in its arguments. Types with no branch, such as INVITE_CONTACT, fall into
     * the empty else and do nothing.
     */
    override fun showScreen(enum: LoginActivity.LoginScreenType) {
        when (enum) {
            LoginScreenType.GETTING_STARTED -> {
                val gettingStartedFragment = GettingStartedFragment()
                gettingStartedFragment.setListener(this)
                // Sets the launcher badge count back to 0 when the getting-started screen opens.
                ShortcutBadger.applyCount(this, 0)
                replaceFragment(gettingStartedFragment, LoginScreenType.GETTING_STARTED.toString())
            }
            LoginScreenType.SIGNIN -> {
                signInScreen = SignInFragment()
                signInScreen?.setScreenSwitcher(this)
                replaceFragment(signInScreen!!, SignInFragment.TAG)
            }
            // Email and Phone share one EnterEmailFragment. The SCREENENUM ordinal (Email is 0,
            // Phone is 1) tells the fragment which mode to show.
            LoginScreenType.Email -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = EnterEmailFragment()
                    (enterEmailScreen)?.setScreenDelegate(this)
                }
                val bundleEmail = Bundle()
                bundleEmail.putInt("SCREENENUM", LoginScreenType.Email.ordinal)
                (enterEmailScreen)?.setArguments(bundleEmail)
                replaceFragment(enterEmailScreen!!, EnterEmailFragment.TAG)
            }
            LoginScreenType.Phone -> {
                if (enterEmailScreen == null) {
                    enterEmailScreen = EnterEmailFragment()
                    (enterEmailScreen)?.setScreenDelegate(this)
                }
                val bundlePhone = Bundle()
                bundlePhone.putInt("SCREENENUM", LoginScreenType.Phone.ordinal)
                (enterEmailScreen)?.setArguments(bundlePhone)
                replaceFragment(enterEmailScreen!!, EnterEmailFragment.TAG)
            }
            // Passes the ordinal of the current screenEnum, not PASSWORD's own, so the password
            // screen knows whether the user came through email or phone. When
            // EnterPasswordFragment.TAG is null the tag falls back to the literal
            // "EnterPasswordScreen".
            LoginScreenType.PASSWORD -> {
                val enterPasswordScreen = EnterPasswordFragment()
                enterPasswordScreen.setPresenter(this)
                val bundlePassword = Bundle()
                bundlePassword.putInt("SCREENENUM", screenEnum.ordinal)
                enterPasswordScreen.setArguments(bundlePassword)
                replaceFragment(enterPasswordScreen, EnterPasswordFragment.TAG ?: "EnterPasswordScreen")
            }
            LoginScreenType.PIN -> goToPinScreen()
            // Both permission screens use the same fragment class. The type goes in as a
            // Serializable under the key "reg_permisison_id", spelled exactly as the fragment
            // reads it.
            LoginScreenType.CONTACTS_PERMISSION -> {
                val contactsPermissionScreen = RegistrationPermissionsFragment()
                contactsPermissionScreen.setScreenSwitcher(this)
                val bundleContact = Bundle()
                bundleContact.putSerializable("reg_permisison_id", LoginScreenType.CONTACTS_PERMISSION)
                contactsPermissionScreen.setArguments(bundleContact)
                replaceFragment(contactsPermissionScreen, RegistrationPermissionsFragment.tag)
            }
            LoginScreenType.STORAGE_PERMISSION -> {
                val storagePermissionScreen = RegistrationPermissionsFragment()
                storagePermissionScreen.setScreenSwitcher(this)
                val bundleStorage = Bundle()
                bundleStorage.putSerializable("reg_permisison_id", LoginScreenType.STORAGE_PERMISSION)
                storagePermissionScreen.setArguments(bundleStorage)
                replaceFragment(storagePermissionScreen, RegistrationPermissionsFragment.tag)
            }
            LoginScreenType.ADD_PROFILE -> {
                val bundle = Bundle()
                bundle.putBoolean("is_from_registration", true)
                val profileFragment = ScreenMyAccount()
                profileFragment.setArguments(bundle)
                replaceFragment(profileFragment, "screenMyAccount")
            }
            // Clears the kill data, then saves the session with showPermissionFlow set, so the
            // task chooses the next screen instead of closing the activity.
            LoginScreenType.REGISTER_OK -> {
                deleteKillAppData()
                saveInfoAndStartEngine(false, true)
            }
            // addKeysToServer still runs after finish(), because finish only schedules the
            // activity to close.
            LoginScreenType.FINISH_ACTIVITY_WITH_RESULT -> {
                finishActivityWithResult(Activity.RESULT_OK, NavigationTarget.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }
            // Only Email-mode users see the find-contact screen; Phone mode behaves exactly like
            // FINISH_ACTIVITY_WITH_RESULT.
            LoginScreenType.FIND_CONTACT -> {
                if (screenEnum == LoginScreenType.Email) {
                    val findContactScreen = FindContactFragment()
                    findContactScreen.setPresenter(this)
                    replaceFragment(findContactScreen, LoginScreenType.FIND_CONTACT.toString())
                } else {
                    finishActivityWithResult(Activity.RESULT_OK, NavigationTarget.SHOW_HOME_SCREEN)
                    CryptManager.addKeysToServer()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Starts the engine if it has not started; otherwise it stops and restarts the message
     * service. The result goes to the parent activity when there is one, and to this activity when
     * there is not. The result argument must not be null, and every caller here passes RESULT_OK.
     */
    private fun finishActivityWithResult(result: Int?, bundleRegistrationFinishResultKey: NavigationTarget) {
        if (Engine.getInstance() != null && !Engine.getInstance().isEngineStarted()) {
            Logger.debug(TAG, "Starts the engine from the splash screen")
            Engine.getInstance().startEngine()
        } else {
            Engine.getInstance().getMessageService().stop()
            Engine.getInstance().getMessageService().start()
        }

        val intent = Intent()
        intent.putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", bundleRegistrationFinishResultKey)
        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (parent == null))
        if (parent == null) {
            setResult(result!!, intent)
        } else {
            parent.setResult(result!!, intent)
        }
        finish()
    }

    /**
     * With four back-stack entries, it pops the entry named PIN and every entry above it, then
     * goes back once more. With any other count it goes back a single step. onBackPressed may send
     * the app to the background instead of popping.
     */
    override fun changeNumberOrEmailInFromPinScreen() {
        val fragmentManager = getSupportFragmentManager()
        if (fragmentManager?.backStackEntryCount == 4) {
            fragmentManager.popBackStack(LoginScreenType.PIN.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
            onBackPressed()
        } else {
            onBackPressed()
        }
    }

    /**
     * The same tag serves as the fragment tag and the back-stack name, so popBackStack by name
     * works only for screens added under that exact tag. commit schedules the change rather than
     * applying it at once.
     */
    private fun replaceFragment(fragment: Fragment, tag: String?) {
        val fragmentManager = getSupportFragmentManager()
        val transaction = fragmentManager?.beginTransaction()
        transaction?.replace(R.id.fragment_container, fragment, tag)
        transaction?.addToBackStack(tag)
        transaction?.commit()
    }

    /**
     * Without an email, the ID is the country code followed by the number: "1" and "5550100" give
     * "15550100". With an email, userNumber is used alone.
     */
    private fun getUserID(): String {
        return if (userEmail!!.isEmpty()) countryCode + userNumber else userNumber
    }

    /**
     * cancel(false) lets a running doInBackground finish but makes AsyncTask skip its
     * onPostExecute, so only the newest task chooses a screen. The task runs on the application's
     * executor.
     */
    private fun saveInfoAndStartEngine(finishOnSuccess: Boolean, isRegistration: Boolean) {
        if (regOkAsyncTask != null) {
            if (!regOkAsyncTask!!.isCancelled()) {
                regOkAsyncTask!!.cancel(false)
            }
        }
        regOkAsyncTask = RegistrationOkAsync(this@LoginActivity, finishOnSuccess, isRegistration)
        (regOkAsyncTask as RegistrationOkAsync).executeOnExecutor(MainApplication.getExecutor())
    }

    /**
     * Masks the size bits of screenLayout; both the large and the xlarge size count as a tablet.
     */
    private fun isTablet(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_LARGE) || (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK == Configuration.SCREENLAYOUT_SIZE_XLARGE)
    }

    /**
     * Sends every stored field and the screenEnum ordinal to the PIN screen and sets the listener
     * directly. The PIN tag is what changeNumberOrEmailInFromPinScreen pops by.
     */
    private fun goToPinScreen() {
        val pinScreen = EnterPinFragment2()
        val screenEnum = screenEnum.ordinal
        val bundle = Bundle()
        bundle.putInt("SCREENENUM", screenEnum)
        bundle.putString("regionCode", regionCode)
        bundle.putString("countryCode", countryCode)
        bundle.putString("countryName", countryName)
        bundle.putString("userNumber", userNumber)
        bundle.putString("userEmail", userEmail)
        pinScreen.setArguments(bundle)
        pinScreen.screenListener = this@LoginActivity
        replaceFragment(pinScreen, LoginScreenType.PIN.toString())
    }

    /**
     * Tags the invite screen with INVITE_CONTACT's name so it can be found on the back stack like
     * the other screens.
     */
    fun goToInviteContactsScreen(deepLink: String) {
        val f: Fragment = InviteContactsFragment()
        val bundle = Bundle()
        bundle.putString("deepLink", deepLink)
        f.setArguments(bundle)
        replaceFragment(f, LoginScreenType.INVITE_CONTACT.name)
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        val view = LoginActivityView(this@LoginActivity)
        setContentView(view)

        if (SessionManager.isContinue()) {
            // For a continuing session, the saved phone number and this country code fill the
            // fields that getUserID and the profile flow read.
            val zipCode = PhoneUtils.getArmenianZipCode()
            val number = Engine.getInstance().getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
            userNumber = number
            countryCode = zipCode
            showScreen(LoginScreenType.ADD_PROFILE)
        } else if (mIsGettingStartedEnable) {
            showScreen(LoginScreenType.GETTING_STARTED)
        } else {
            showScreen(LoginScreenType.SIGNIN)
        }
    }

    /**
     * Stores the password, makes sure a device UUID exists, collects the device details and the
     * screen language, and sends the login request. The callback below shows progress and then
     * handles the reply.
     */
    override fun loginByPassword(password: String) {

        this.password = password
        // The UUID is made on the first login and saved, so every later login sends the same
        // value.
        var phoneUuid: String? = getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (phoneUuid == null) {
            phoneUuid = UUID.randomUUID().toString()
            getConfigurationService().setString("PHONE_UDID.com.beint.zangi.core.c.b", phoneUuid, true)
        }
        var phoneModel = Build.MANUFACTURER + " " + Build.DEVICE
        val androidVersion = Build.VERSION.RELEASE
        val urlVesion = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
        var language: String
        try {
            // The language comes from the shared email screen and is URL-encoded as UTF-8; "en" is
            // used when the encoding is reported as unsupported.
            val savedLanguaga: String? = enterEmailScreen?.savedLanguage
            language = URLEncoder.encode(savedLanguaga, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(TAG, e.toString())
            language = "en"
        }
        val mobileOs = ZangiEngine.getInstance().getConfigurationService().getString(PreferenceKeys.PHONE_MOBILE_OS, "")
        BaseCallScreenFragment.getHttpService().loginUserByPassword(getUserID(), userEmail, password, phoneUuid, phoneModel, androidVersion, "2.3.4", urlVesion, language, "2", mobileOs,
                object : ResultCallback {
                    // Shows a progress dialog with the verify text, or with empty text when the
                    // resource lookup throws.
                    override fun getResult(): Any? {
                        var progressText = ""
                        try {
                            progressText = resources.getString(R.string.progress_text_set_verify)
                        } catch (ex: IllegalStateException) {
                            Logger.error(TAG, ex.message)
                        } catch (ex: Resources.NotFoundException) {
                            Logger.error(TAG, ex.message)
                        }
                        ProgressDialogHelper.showProgress(this@LoginActivity, "", progressText, true)
                        return null
                    }

                    // Closes the progress dialog unless the activity is finishing. A null result
                    // means no server reply and shows the connection error. An OK result is
                    // checked next for a wrong-password message before anything is saved.
                    override fun handleResult(result: ServiceResult<*>?): Any? {
                        if (!isFinishing) {
                            ProgressDialogHelper.dismissProgressDialog()
                        }
                        if (result != null) {
                            if (result.isOk) {
                                if (result.message != null && result.message!!.contains("Password is wrong")) {
                                    // Only the listener given after the null one is set; it opens
                                    // the PIN screen without clearing saved data, unlike
                                    // forgotButtonClickInPasswordScreen.
                                    DialogUtils.showTwoButtonDialog(this@LoginActivity, R.string.invalid_passweord,
                                            R.string.password_not_correct_invalid, R.string.button_try_again,
                                            R.string.forgot_pass_btn, null,
                                            DialogInterface.OnClickListener { dialog, which -> goToPinScreen() }, false
                                    )
                                } else {
                                    // The access token is saved under the IDENTITY_PASSWORD key,
                                    // where RegistrationOkAsync later reads it as the session
                                    // password.
                                    val signInResponse = result.body as SignInResponse
                                    ZangiEngine.getInstance().getConfigurationService().setString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", signInResponse.accessToken)
                                    ZangiEngine.getInstance().getConfigurationService().setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", signInResponse.number)
                                    // In an email login the number is only known from the server,
                                    // so userNumber is replaced; a phone login keeps the number
                                    // the user entered.
                                    if (!TextUtils.isEmpty(userEmail)) {
                                        userNumber = signInResponse.number ?: ""
                                    }
                                    // The existing list is kept when the response has a null or
                                    // empty one.
                                    if (signInResponse.virtualNetworkList != null && !signInResponse.virtualNetworkList.isNullOrEmpty()) {
                                        virtualNetworkList = signInResponse.virtualNetworkList
                                    }
                                    val isContactsPermissionGranted = PermissionHelper.checkPermission(this@LoginActivity, 1006, false, null)
                                    val isStoragePermissionGranted = PermissionHelper
                                            .checkPermission(this@LoginActivity, 1007, false, null)
                                    // With both permissions granted, the activity closes as soon
                                    // as the session is saved; otherwise the permission flow
                                    // chooses the next screen.
                                    if (isContactsPermissionGranted && isStoragePermissionGranted) {
                                        saveInfoAndStartEngine(true, false)
                                    } else {
                                        saveInfoAndStartEngine(false, true)
                                    }
                                }
                            } else if (result.message == "User does not exist." || result.message == "Invalid ID or password." || result.message?.contains("Password is wrong") == true) {
                                DialogUtils.showTwoButtonDialog(this@LoginActivity, R.string.invalid_passweord,
                                        R.string.password_not_correct_invalid, R.string.button_try_again,
                                        R.string.forgot_pass_btn, null,
                                        DialogInterface.OnClickListener { dialog, which -> goToPinScreen() }, false
                                )
                            }
                        } else {
                            DialogUtils.showMessageDialog(this@LoginActivity, R.string.not_connected_server_error, true)
                        }
                        return null
                    }
                })
    }


    /**
     * Ordinals travel in the "SCREENENUM" argument, so changing the order of the constants changes
     * the values the fragments read.
     */
    enum class LoginScreenType {
        Email, Phone, PASSWORD, CONTACTS_PERMISSION, STORAGE_PERMISSION, ADD_PROFILE, REGISTER_OK, FINISH_ACTIVITY_WITH_RESULT, PIN, GETTING_STARTED, SIGNIN, FIND_CONTACT, INVITE_CONTACT
    }


}
