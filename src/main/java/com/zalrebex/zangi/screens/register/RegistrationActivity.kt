/*
 * Runs the sign-in and sign-up flow in one activity: show() maps each StackEnum key either to a
 * fragment placed in registration_fragment_container or to an action such as a login request or
 * password change. Fragments read and write the user's country, number, email, password and flags
 * through the RegistrationNavigator overrides, so these fields are the flow's shared state and
 * must be set before the step that sends them. Server callbacks and the billing listener pick the
 * next key. saveInfoAndStartEngine saves the data in the background and then finishes with a
 * result, while back presses follow regCurrentScreenEnum and the back stack.
 */
package com.zalrebex.zangi.screens.register

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.data.registration.RegistrationInfo
import com.zalrebex.zangi.core.endtoend.services.CryptManager
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.interfaces.ServiceCallback
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.http.LoginResultItem
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.model.http.SignInResponse
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.services.RegistrationService
import com.zalrebex.zangi.core.utils.AccountUtils
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PermissionHelper
import com.zalrebex.zangi.core.utils.ReferrerUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import com.zalrebex.zangi.managers.RegistrationManager
import com.zalrebex.zangi.actions.NavigationTarget
import com.zalrebex.zangi.screens.ToastUtils
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount
import com.zalrebex.zangi.socios.fragments.SCAllDoneFragment
import com.zalrebex.zangi.socios.fragments.BusinessInfoFragment
import com.zalrebex.zangi.socios.fragments.BusinessIncomeFragment
import com.zalrebex.zangi.socios.fragments.BusinessIndustryFragment
import com.zalrebex.zangi.socios.fragments.BusinessJobFragment
import com.zalrebex.zangi.socios.fragments.CountrySelectFragment
import com.zalrebex.zangi.socios.fragments.SCDescriptionFragment
import com.zalrebex.zangi.socios.fragments.SCEmailFragment
import com.zalrebex.zangi.socios.fragments.SCNewPasswordFragment
import com.zalrebex.zangi.socios.fragments.ForgotPasswordFragment
import com.zalrebex.zangi.socios.fragments.SCSelectGenderFragment
import com.zalrebex.zangi.socios.fragments.SCHobbiesFragment
import com.zalrebex.zangi.socios.fragments.NameEntryFragment
import com.zalrebex.zangi.socios.fragments.LanguagesFragment
import com.zalrebex.zangi.socios.fragments.SCLoginFragment
import com.zalrebex.zangi.socios.fragments.SCMyAccountFragment
import com.zalrebex.zangi.socios.fragments.ReferenceFragment
import com.zalrebex.zangi.socios.fragments.SCRegistrationFinishFragment
import com.zalrebex.zangi.socios.fragments.SocialMediaFragment
import com.zalrebex.zangi.socios.fragments.SCHobbiesFragment2
import com.zalrebex.zangi.socios.fragments.RegistrationSubscriptionFragment
import com.zalrebex.zangi.socios.fragments.ScEnterPinFragment
import com.zalrebex.zangi.socios.fragments.RegistrationVisibilityFragment
import com.zalrebex.zangi.socios.fragments.HobbiesFragment
import com.zalrebex.zangi.socios.fragments.HobbiesFragment2
import com.zalrebex.zangi.utils.DialogUtils
import com.zalrebex.zangi.utils.CountryCodeUtils
import com.zalrebex.zangi.utils.ProgressDialogHelper
import com.zalrebex.zangi.utils.VerifyPurchaseTask
import com.google.gson.Gson
import me.leolin.shortcutbadger.ShortcutBadger
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Arrays
import java.util.Locale
import java.util.UUID

/**
 * Implements RegistrationNavigator, through which its fragments drive navigation and share entered
 * data, and PurchasesUpdatedListener, because subscriptionClick registers this activity as the
 * billing client's purchase listener, so purchase results arrive in onPurchasesUpdated.
 */
class RegistrationActivity : AbstractZangiActivity(), RegistrationNavigator, PurchasesUpdatedListener {

    private val TAG: String = javaClass.canonicalName
    /**
     * Country data comes either from the getLocation response (ISO and country code) or from
     * fragments through the setters; getUserID puts the country code in front of the number for
     * phone sign-ins.
     */
    private var mUserCountryCode: String? = null
    private var mUserCountryIso: String? = null
    private var mUserCountryName: String? = null
    private var mUserNumber: String? = null
    /**
     * Empty means no email yet: getUserEmail then asks AccountUtils for the primary account email,
     * and whether the result is empty decides if getUserID is country code plus number or the bare
     * number.
     */
    private var mUserEmail: String = ""
    private var mUserProfile: Profile? = null
    /**
     * Set by a fragment through setIsNewUser; GENERATE_PASSWORD uses it to go on to REGISTER_USER
     * for new users and to PIN_CODE otherwise, and it is stored with the registration info.
     */
    private var mIsNewUser: Boolean = false
    private var mPassword: String? = null
    private var mRepeatPassword: String? = null
    private var mNickName: String? = null
    /**
     * Written only through setSignInWithPassword, which ORs in
     * AppConstants.IS_SIGN_IN_WITH_PASSWORD; RESET_PASSWORD reads it to choose between
     * CREATE_PASSWORD_SCREEN and GENERATE_PASSWORD.
     */
    private var mIsSignInWithPassword: Boolean = false
    /**
     * Comes from the BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE extra; at the root of the back
     * stack it makes back finish the activity instead of calling goToBackground, and after a
     * rejected password it sends the user to RESET_PASSWORD instead of the PIN or
     * forgotten-password step.
     */
    private var mIsPasswordManuallyMode: Boolean = false
    /**
     * Three-state flag: only true makes a confirmed subscription go straight to
     * saveInfoAndStartEngine and the app; null and false both show SHOW_SC_REGISTRATION_FINISH.
     */
    private var isOpenAppOrNextRegistrationScreen: Boolean? = null
    /**
     * Read once when the activity is constructed: true only when the build enables getting-started
     * and gettingStartedEnded has not yet stored GETTING_STARTED_IS_ENDED.
     */
    private var mIsGettingStartedEnable: Boolean = AppConstants.IS_GETTING_STARTED_ENABLED && !Engine.getInstance().getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false)
    /**
     * True until startEngineAndShoeProgress stores SUBSCRIPTION_IS_ENDED; onCreate opens the
     * subscription screen while it is true and the login screen once it is false.
     */
    private var mIsSubscription: Boolean = !Engine.getInstance().getConfigurationService().getBoolean("SUBSCRIPTION_IS_ENDED", false)

    /**
     * Set by fragments; a null value is handed to SCLoginFragment as true under the
     * haveSubscription argument.
     */
    private var userHaveSubscription: Boolean? = null
    private var pinFragment: EnterPinFragment? = null
    /**
     * Kept so back presses can switch the existing user-ID fragment between its phone and email
     * views; while it is null, onBackPressed builds a new one through showEnterUserIDFragment.
     */
    private var enterUserIDFragment: RegistrationUserIdFragment? = null
    private var toolbar: Toolbar? = null
    /**
     * Assigned in onCreate; used for the offline toast and for resolving toolbar inset dimensions,
     * which fall back to 0 while it is null.
     */
    private var mContext: Context? = null

    private var confirmMenuItem: MenuItem? = null
    private var mIsAutoPinSuccessful: Boolean = false
    private var mIsGeneratedPassword: Boolean = false
    /**
     * Filled from a password-login response only when that list is non-empty, so an empty list
     * keeps any earlier value; handed to RegistrationManager.saveRegistrationInfo by the save
     * task.
     */
    private var virtualNetworkList: List<VirtualNetwork>? = null

    /**
     * Replaced by a newly built client on every subscriptionClick; querySkuDetails and the
     * launched purchase flow use whichever client is current.
     */
    private var billingClient: BillingClient? = null

    /**
     * Holds what fragments pass to setToken and is returned by getToken; the save task reads its
     * token from the configuration service instead.
     */
    private var token: String = ""

    /**
     * At most one save task is referenced; saveInfoAndStartEngine cancels the previous one before
     * starting another.
     */
    private var regOkAsyncTask: AsyncTask<Void?, Void?, Void?>? = null
    private var isForgetPassword = false

    private var isForgetPasswordScreen = false

    /**
     * Set by forgotBtnClickToBack; when true, showing PIN_CODE while the stage is BACK_TO_EMAIL
     * moves the stage on to ENTER_PIN_FOR_EMAIL.
     */
    private var isBackForgotPage = false
    /**
     * Sub-stage of the user-ID screen that selects the onBackPressed branch; NONE, the default,
     * lets back follow the fragment back stack. JvmField exposes it to Java callers as a plain
     * field.
     */
    @JvmField var regCurrentScreenEnum = ScreenStage.NONE

    /**
     * Compares the masked screenLayout size against two size classes; onCreate locks every device
     * that matches neither to portrait.
     */
    fun isTablet(context: Context): Boolean {
        var xlarge = (context.resources.getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) === 4
        var large = (context.resources.getConfiguration().screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) === Configuration.SCREENLAYOUT_SIZE_LARGE
        return xlarge || large
    }

    /**
     * Restores the screen saved by saveScreen from this activity's private preferences by matching
     * the stored ordinal, so the order of StackEnum entries must not change between saving and
     * loading. For example a stored 19 matches SHOW_SC_LOGIN_SCREEN, a missing value defaults to
     * that same ordinal, and a value past the last entry falls through the loop to the login
     * screen.
     */
    fun loadScreen() {
        val value = getPreferences(Context.MODE_PRIVATE).getInt(SCREEN_NAME, StackEnum.SHOW_SC_LOGIN_SCREEN.ordinal)
        for (screen in StackEnum.values()) {
            if (screen.ordinal == value) {
                show(screen)
                return
            }
        }
        show(StackEnum.SHOW_SC_LOGIN_SCREEN)
    }

    /**
     * CONFIRM_FORGOTTEN_PASSWORD is routed here, so it ends in the same RESET_PASSWORD handling as
     * a manual-mode password reset.
     */
    private fun approveNumberForgotPassword() {
        show(StackEnum.RESET_PASSWORD)
    }

    /**
     * Preference key shared by saveScreen and loadScreen.
     */
    private val SCREEN_NAME: String = "SCREEN_NAME"
    /**
     * Last key passed to show(), written after the dispatch; in nested calls the outer key wins,
     * e.g. show(GENERATE_PASSWORD) runs show(PIN_CODE) first and then stores GENERATE_PASSWORD,
     * which saveScreen persists.
     */
    private var stackEnum: StackEnum? = null

    /**
     * The toolbar's up arrow reuses the full onBackPressed routing, and the item is still passed
     * to the superclass afterwards.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() === android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Records the stage first so the following onBackPressed takes that stage's branch; a null
     * stage keeps the current one.
     */
    fun onEmailSignIn(screenStage: ScreenStage?) {
        if (screenStage != null) {
            regCurrentScreenEnum = screenStage
        }
        onBackPressed()
    }

    /**
     * Tracks which view of the user-ID screen is in use and how back should return to it;
     * onBackPressed and the PIN_CODE case of show() are its readers.
     */
    enum class ScreenStage {
        NONE,
        EMAIL,
        PHONE,
        BACK_TO_EMAIL,
        BACK_TO_PHONE,
        ENTER_PIN_FOR_EMAIL
    }

    /**
     * Keys for show(): each name serves as fragment tag and back-stack entry name, and each
     * ordinal is what saveScreen stores, so inserting or reordering entries changes what
     * loadScreen restores. Several keys start actions rather than showing a screen, for instance
     * LOGIN_USER, CHECK_ID_AND_PASSWORD, SET_PASSWORD and OPEN_APP.
     */
    enum class StackEnum {
        GETTING_STARTED_SCREEN,
        ENTER_USER_ID,
        ENTER_PASSWORD_SCREEN,
        CONFIRM_FORGOTTEN_PASSWORD,
        CREATE_PASSWORD_SCREEN,
        GENERATE_PASSWORD,
        RESET_PASSWORD,
        LOGIN_USER,
        CHECK_ID_AND_PASSWORD,
        REGISTER_USER,
        PIN_CODE,
        HTTP_REGISTRATION_OK,
        STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN,
        AUTO_PIN_SUCCESS_SCREEN,
        ADD_PROFILE_SCREEN,
        FINISH_ACTIVITY_WITH_RESULT,
        SET_PASSWORD,
        LOGIN_BY_PASSWORD,
        SHOW_SC_LOGIN_SCREEN,
        SHOW_SC_REGISTRATION_SUBSCRIPTION_SCREEN,
        SHOW_SC_PROMO_PAGE,
        SHOW_SC_REGISTRATION_FINISH,
        SHOW_SC_GENDER,
        SHOW_SC_HOBIES,
        SHOW_SC_BUSINESS,
        SHOW_SC_INTRODUCTION,
        SHOW_ALL_DONE,
        SHOW_SC_PROFILE_SCREEN,
        SHOW_SCSOCIAL_MEDIA_SCREEN,
        SHOW_DESCRIPTION_SCREEN,
        SHOW_SC_MY_ACCOUNT,
        SHOW_SC_BUSINESS_JOB,
        SHOW_SC_COUNTRY,
        SHOW_SC_LANGUAGE,
        SHOW_SC_BUSINESS_WORKING,
        SHOW_SC_BUSINESS_INCOME,
        SHOW_SC_BUSINESS_INDUSTRY,
        SHOW_SC_WHAT_DO_YOU_HAVE,
        SHOW_SC_VISIBLITY,
        SHOW_GOALS_SCREEN,
        SHOW_SC_STATUS_SCREEN,
        SHOW_SC_EMAIL_SCREEN,
        SHOW_SC_VERIFICATION_CODE_SCREEN,
        SHOW_INVITE_SOCIOS,
        OPEN_APP,
        SC_ENTER_NEW_PASSWORD,
        SC_FORGOT_PASSWORD_SCREEN
    }

    /**
     * Chooses the back behaviour from regCurrentScreenEnum: the phone and email stages switch
     * views inside the user-ID fragment or rebuild it, and every other stage follows the fragment
     * back stack with guards for the PIN, finish and promo screens.
     */
    public override fun onBackPressed() {
        when (regCurrentScreenEnum) {
            ScreenStage.EMAIL, ScreenStage.PHONE -> {
                // Pops only while more than one entry remains, so the root screen is never popped
                // here; the stage handling below runs either way.
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    super.onBackPressed()
                }
                // PHONE stage: when no fragment is kept, rebuild the user-ID fragment prefilled
                // with the number from the cached registration object; otherwise clear both
                // on-resume flags and switch the kept fragment to its phone view.
                if (regCurrentScreenEnum != ScreenStage.EMAIL) {
                    setRegCurrentScreenEnum(ScreenStage.PHONE)
                    if (enterUserIDFragment == null) {
                        var phone: String? = null
                        var r = getRegistrationObject()
                        if (r != null) {
                            phone = r.userNumber
                        }
                        showEnterUserIDFragment(true, false, phone)
                    } else {
                        enterUserIDFragment?.setShowPhoneOnResume(false)
                        enterUserIDFragment?.setShowEmailOnResume(false)
                        enterUserIDFragment?.showPhoneScreen()
                    }
                } else {
                    // EMAIL stage: only the kept fragment's view changes; nothing is rebuilt if it
                    // is null.
                    enterUserIDFragment?.showEmailScreen()
                    setRegCurrentScreenEnum(ScreenStage.EMAIL)
                }
            }
            // Leaving the PIN screen opened from email: pop it and mark BACK_TO_EMAIL, which a
            // later show(PIN_CODE) turns back into ENTER_PIN_FOR_EMAIL when the forgot-button flag
            // is set.
            ScreenStage.ENTER_PIN_FOR_EMAIL -> {
                super.onBackPressed()
                setRegCurrentScreenEnum(ScreenStage.BACK_TO_EMAIL)
                enterUserIDFragment?.showEmailScreen()
            }
            // The stage becomes EMAIL before anything else, so the nested onBackPressed below runs
            // the EMAIL branch. Without a kept fragment, one is rebuilt prefilled with the cached
            // email, held in the local named phone.
            ScreenStage.BACK_TO_EMAIL -> {
                setRegCurrentScreenEnum(ScreenStage.EMAIL)
                if(enterUserIDFragment == null) {
                    var phone: String? = null
                    var r = getRegistrationObject()
                    if (r != null) {
                        phone = r.email
                    }
                    showEnterUserIDFragment(false, true, phone)
                } else {
                    // With a kept fragment one press pops here, and the nested call may pop a
                    // second entry, since the EMAIL branch pops whenever more than one entry
                    // remains.
                    super.onBackPressed()
                    enterUserIDFragment?.setShowPhoneOnResume(false)
                    enterUserIDFragment?.setShowEmailOnResume(false)
                    enterUserIDFragment?.showEmailScreen()
                    onBackPressed()
                }
            }
            // Mirror of BACK_TO_EMAIL for the phone view: the nested onBackPressed runs the PHONE
            // branch, which switches the kept fragment to its phone view once more.
            ScreenStage.BACK_TO_PHONE -> {
                setRegCurrentScreenEnum(ScreenStage.PHONE)
                if(enterUserIDFragment == null) {
                    var phone: String? = null
                    var r = getRegistrationObject()
                    if (r != null) {
                        phone = r.userNumber
                    }
                    showEnterUserIDFragment(true, false, phone)
                } else {
                    super.onBackPressed()
                    enterUserIDFragment?.setShowPhoneOnResume(false)
                    enterUserIDFragment?.setShowEmailOnResume(false)
                    setRegCurrentScreenEnum(ScreenStage.PHONE)
                    enterUserIDFragment?.showPhoneScreen()
                    onBackPressed()
                }
            }
            else -> {
                // Any other stage, NONE included: back() is false at a single entry, where manual
                // password mode closes the activity and otherwise goToBackground is called instead
                // of popping the last screen.
                if (!back()) {
                    if (isPasswordManuallyMode()) {
                        finish()
                    } else {
                        goToBackground()
                    }
                } else {
                    // With more than two entries, a PIN_CODE fragment is popped only while
                    // visible; if it exists but is hidden, back calls goToBackground instead.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 2) {
                        val fragment = getSupportFragmentManager()
                            .findFragmentByTag("PIN_CODE")
                        if (fragment != null) {
                            if (fragment.isVisible()) {
                                super.onBackPressed()
                            } else {
                                goToBackground()
                            }
                        } else {
                            // The finish screen, or failing that the promo page, blocks back while
                            // visible; the early return also skips deleteKillAppData at the end.
                            var regFinishFragment = getSupportFragmentManager().findFragmentByTag(
                                StackEnum.SHOW_SC_REGISTRATION_FINISH.name)
                            if (regFinishFragment == null) {
                                regFinishFragment = getSupportFragmentManager().findFragmentByTag(
                                    StackEnum.SHOW_SC_PROMO_PAGE.name)
                            }
                            if (regFinishFragment != null && regFinishFragment.isVisible) {
                                return
                            }
                            super.onBackPressed()
                        }
                    } else {
                        // With exactly two entries the finish or promo fragment blocks back as
                        // soon as it exists, visible or not; e.g. a stack of login screen then
                        // promo page stays unchanged.
                        var regFinishFragment = getSupportFragmentManager().findFragmentByTag(
                            StackEnum.SHOW_SC_REGISTRATION_FINISH.name)
                        if (regFinishFragment == null) {
                            regFinishFragment = getSupportFragmentManager().findFragmentByTag(
                                StackEnum.SHOW_SC_PROMO_PAGE.name)
                        }
                        if (regFinishFragment != null) {
                            return
                        }
                        super.onBackPressed()
                    }
                }
            }
        }
        // Each press that reaches here clears the cached registration object and kill-timer time,
        // so getRegistrationObject returns null afterwards and rebuilt user-ID screens get no
        // prefill.
        deleteKillAppData()
    }

    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Sets up the window and toolbar, starts the registration service, picks the first screen and
     * registers the observers that continue the flow after startEngineAndShoeProgress and after a
     * lost connection returns.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.info("marlo", "Version Name    2.3.4 (234)")
        mContext = this
        // Only devices that isTablet rejects are locked to portrait.
        if (!isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
        // Stores the two localized invite texts in the configuration service on every create, so
        // other screens can read them under fixed keys in the current language.
        Engine.getInstance().getConfigurationService().putString("SC_INVITE_TO_SOCIOS_TEXT", MainApplication.getMainContext().getResources().getString(R.string.sc_messages_input_text_2), true)
        Engine.getInstance().getConfigurationService().putString("SC_INVITE_SOCIOS_TEXT", MainApplication.getMainContext().getResources().getString(R.string.sc_messages_input_text_1), true)
        // Asks the server for the country early so country ISO and code are known before the user
        // types; offline, only a toast appears and the INTERNET_CONECTED observer below retries.
        getLocation()
        setContentView(R.layout.registration_activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (findViewById<View>(R.id.toolbar_shadow) != null) {
                findViewById<View>(R.id.toolbar_shadow)!!.setVisibility(View.GONE)
            }
        }
        // Only below API 19 is the window told to resize for the soft keyboard.
        if (Build.VERSION.SDK_INT < 19) {
            getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (getSupportActionBar() != null) {
            getSupportActionBar()?.setHideOnContentScrollEnabled(false)
            getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
            getSupportActionBar()?.setDisplayShowHomeEnabled(true)
            getSupportActionBar()?.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back))
        }
        getRegistrationService().start()
        val intent = getIntent()
        var screenEnum: StackEnum? = null
        if (intent != null) {
            // The intent may name the starting StackEnum and may turn on manual password mode; the
            // cast yields null when the extra is absent.
            screenEnum = intent.getSerializableExtra(BUNDLE_REGISTRATION_ENUM_KEY) as StackEnum?
            val isPasswordManuallyMode = intent.getBooleanExtra(
                BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE,
                false
            )
            // Manual password mode prefills the default country code and the stored identity phone
            // number and forces password sign-in, so the user ID is known without the user
            // entering it.
            if (isPasswordManuallyMode) {
                val countryCode = PhoneUtils.getDefaultCountryCode()
                val phone = Engine.getInstance().getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", "")
                setCountryCode(countryCode)
                setUserNumber(phone)
                setSignInWithPassword(true)
            }
            setPasswordManuallyMode(isPasswordManuallyMode)
        }
        // A requested password reset starts without any cached registration state.
        if (screenEnum === StackEnum.RESET_PASSWORD) {
            deleteKillAppData()
        }
        // Starting screen, in order of precedence: intent key or login screen, then
        // getting-started when enabled, then PIN_CODE when a registration object is cached. The
        // check below replaces all of these unless the result is SHOW_SC_PROMO_PAGE, giving the
        // subscription screen while mIsSubscription is true and the login screen otherwise.
        if (screenEnum == null) {
            screenEnum = StackEnum.SHOW_SC_LOGIN_SCREEN
        }
        if (mIsGettingStartedEnable) {
            screenEnum = StackEnum.GETTING_STARTED_SCREEN
        }
        var registrationObjActCache = Engine.getInstance().getConfigurationService().getString("REGISTRATION_OBJACT", null)
        // Empty and the text null both count as no cached object, as in getRegistrationObject.
        if (!TextUtils.isEmpty(registrationObjActCache) && "null" != registrationObjActCache) {
            screenEnum = StackEnum.PIN_CODE

        }

        if (screenEnum !== StackEnum.SHOW_SC_PROMO_PAGE) {
            if (!mIsSubscription) {
                screenEnum = StackEnum.SHOW_SC_LOGIN_SCREEN
            } else {
                screenEnum = StackEnum.SHOW_SC_REGISTRATION_SUBSCRIPTION_SCREEN
            }
        }

        show(screenEnum)
        // Continues the flow after startEngineAndShoeProgress: the progress dialog it showed is
        // closed, then a premium user either opens the app or sees the finish screen, and a
        // non-premium user is sent into the billing flow.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.SUBSCRIPTION_CHECK_IN_REGISTRATION_PROCESS) { o: Any? ->
            ProgressDialogHelper.dismissProgressDialog()
            Logger.info("allDone", "  ----------------------PremiumManager.isPremium    " + PremiumManager.isPremium)
            Logger.info("allDone", "  ----------------------isOpenAppOrNextRegistrationScreen    " + isOpenAppOrNextRegistrationScreen.toString())
            if (PremiumManager.isPremium) {
                if (isOpenAppOrNextRegistrationScreen == true) {
                    saveInfoAndStartEngine(false, true)
                } else {
                    show(StackEnum.SHOW_SC_REGISTRATION_FINISH)
                }
            } else {
                subscriptionClick()
            }
        }
        // Retries the country lookup once connectivity returns.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationId.INTERNET_CONECTED) { o: Any? ->
            getLocation()
        }
    }

    /**
     * Removes this activity from the observers added in onCreate.
     */
    public override fun onDestroy() {
        super.onDestroy()
        NotificationCenter.removeObserverFromAll(this)
        mIsGettingStartedEnable = false
    }

    /**
     * Clears the cached registration object and the kill timer by storing null;
     * getRegistrationObject and onCreate then treat the cache as empty.
     */
    private fun deleteKillAppData() {
        Engine.getInstance().getConfigurationService().putString("REGISTRATION_OBJACT", null, true)
        Engine.getInstance().getConfigurationService().putString("KILL_TIMER_TIME", null, true)
    }

    /**
     * True when popping would still leave a screen, that is, with more than one back-stack entry.
     */
    public override fun back(): Boolean {
        return getSupportFragmentManager().getBackStackEntryCount() > 1
    }

    /**
     * Packs the key under reg_permisison_id; the storage, contacts and auto-PIN keys all use
     * RegistrationPermissionsFragment, and this argument is the only difference between their
     * instances here.
     */
    private fun getBundle(key: StackEnum?): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("reg_permisison_id", key)
        return bundle
    }

    /**
     * Acts only on a purchased, not yet acknowledged item: marks the user premium locally at once,
     * starts VerifyPurchaseTask with the package, token and first SKU without waiting for it, and
     * then opens the app or shows the finish screen.
     */
    private fun handlePurchase(purchase: Purchase) {
        // state 1 is a completed purchase
        if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
            PremiumManager.isPremium = true
            VerifyPurchaseTask(purchase.getPackageName(), purchase.getPurchaseToken(), purchase.getSkus().get(0)).execute()
            if (isOpenAppOrNextRegistrationScreen == true) {
                saveInfoAndStartEngine(false, true)
            } else {
                show(StackEnum.SHOW_SC_REGISTRATION_FINISH)
            }
        }
    }

    /**
     * Always builds a new fragment, sets which view it opens on resume and the ID to prefill, and
     * replaces the container under the ENTER_USER_ID tag and back-stack name; the reference is
     * kept for later back presses.
     */
    private fun showEnterUserIDFragment(isPhone: Boolean, isEmail: Boolean, userId: String?) {
        enterUserIDFragment = RegistrationUserIdFragment()
        enterUserIDFragment!!.setShowPhoneOnResume(isPhone)
        enterUserIDFragment!!.setShowEmailOnResume(isEmail)
        enterUserIDFragment!!.setPrefillEmail(userId)
        val transaction = getSupportFragmentManager().beginTransaction()
        transaction.replace(R.id.registration_fragment_container, enterUserIDFragment!!, StackEnum.ENTER_USER_ID.name)
        transaction.addToBackStack(StackEnum.ENTER_USER_ID.name)
        // commitAllowingStateLoss lets the commit go through even after the activity state is
        // saved, at the cost of the transaction being lost if the activity is recreated.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Builds a non-cancelable dialog from LoginDialogView; its OK button is the only way out and
     * starts the billing flow before dismissing.
     */
    private fun showSubscriptionDialog() {
        val builder = AlertDialog.Builder(this)
        val view = LoginDialogView(this)
        view.infoMessage.setText("please subscription")
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.attributes?.gravity = Gravity.CENTER
        dialog.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)
        dialog.setCancelable(false)
        view.okButton.setOnClickListener {
            subscriptionClick()
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Builds a fresh billing client with pending purchases enabled and this activity as purchase
     * listener, then connects; only a successful setup goes on to querySkuDetails, and a
     * disconnect is only logged.
     */
    private fun subscriptionClick() {
        val builder = BillingClient.newBuilder(this)
        builder.enablePendingPurchases()
        builder.setListener(this)
        billingClient = builder.build()
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Logger.info("PremiumViewModel", "onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(p0: BillingResult) {
                if (p0.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                }
            }
        })
    }

    /**
     * Returns nextScreen in the BUNDLE_REGISTRATION_FINISH_RESULT_KEY extra. Without a parent
     * activity, MainActivity is started when the engine has none registered and the result is set
     * on this activity; inside a parent it is set on the parent. result must not be null, as it is
     * unwrapped with !!.
     */
    override fun finishActivityWithResult(result: Int?, nextScreen: NavigationTarget) {
        val data = Intent()
        data.putExtra(BUNDLE_REGISTRATION_FINISH_RESULT_KEY, nextScreen)
        Logger.debug(TAG, "REGISTRATION  finishActivityWithResult() getParent() == null? " + (getParent() == null))
        if (getParent() == null) {
            if (Engine.getInstance().getMainActivity() == null) {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
            setResult(result!!, data)
        } else {
            getParent().setResult(result!!, data)
        }
        finish()
    }

    override fun getConfirmButton(): MenuItem? {
        return confirmMenuItem
    }

    override fun getCountryCode(): String? {
        return mUserCountryCode
    }

    override fun getCountryIso(): String? {
        return mUserCountryIso
    }

    override fun getCountryName(): String? {
        return mUserCountryName
    }

    /**
     * Returns the saved language code, or, for the saved value default, the device language if it
     * appears in language_cod and en otherwise. A saved code other than default is returned
     * without checking it against the array.
     */
    fun getCurrentLanguage(): String {
        var langCode = getConfigurationService().getString(AppConstants.SELECTED_LANGUAGE, "default")
        val langCodes = ArrayList(Arrays.asList(*getResources().getStringArray(R.array.language_cod)))
        if (langCode == "default") {
            langCode = Locale.getDefault().getLanguage()
            if (!langCodes.contains(langCode)) {
                langCode = "en"
            }
        }
        return langCode
    }

    override fun getForgotBtnClickToBack(): Boolean {
        return isBackForgotPage
    }

    override fun forgotBtnClickToBack(isBack: Boolean?) {
        // isBack must not be null; it is unwrapped with !!.
        isBackForgotPage = isBack!!
    }

    override fun getIsAutoPinSuccessful(): Boolean? {
        return mIsAutoPinSuccessful
    }


    override fun getIsForgetPassword(): Boolean {
        return isForgetPassword
    }

    override fun getIsForgotPasswordScreen(): Boolean {
        return isForgetPasswordScreen
    }


    fun getIsGeneratedPassword(): Boolean {
        return mIsGeneratedPassword
    }

    override fun getNickName(): String? {
        return mNickName
    }

    override fun getPassword(): String? {
        return mPassword
    }

    fun getRegCurrentScreenEnum(): ScreenStage? {
        return regCurrentScreenEnum
    }

    override fun getRepeatPassword(): String? {
        return mRepeatPassword
    }

    fun getSCREEN_NAME(): String? {
        return SCREEN_NAME
    }

    override fun getSignInWithPassword(): Boolean? {
        return mIsSignInWithPassword
    }

    override fun getToken(): String? {
        return token
    }

    /**
     * Fills the email lazily from the primary account while it is empty; an empty result keeps it
     * empty and the lookup repeats on the next call.
     */
    override fun getUserEmail(): String {
        if (TextUtils.isEmpty(mUserEmail)) {
            mUserEmail = AccountUtils.getPrimaryEmail()
        }
        return mUserEmail
    }

    fun getUserHaveSubscription(): Boolean? {
        return userHaveSubscription
    }

    /**
     * For phone sign-in (empty email) the ID is country code plus number, e.g. code 44 and number
     * 7000000 give 447000000, or only the number when no country code is set; with an email the
     * number alone is returned, which a password login replaces with the number from the server.
     */
    override fun getUserID(): String? {
        return if (getUserEmail().isEmpty()) {
            if (getCountryCode() != null) getCountryCode() + getUserNumber() else getUserNumber()
        } else {
            getUserNumber()
        }
    }

    override fun getUserNumber(): String? {
        return mUserNumber
    }

    override fun getUserProfile(): Profile? {
        return mUserProfile
    }

    override fun getVirtualNetworkList(): List<VirtualNetwork>? {
        return virtualNetworkList
    }

    /**
     * Persists that getting-started is done, removes its entry and everything above it from the
     * back stack, and opens the login screen; skipped while the activity is finishing.
     */
    override fun gettingStartedEnded() {
        if (getSupportFragmentManager() != null && !isFinishing()) {
            Engine.getInstance().getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true)
            getSupportFragmentManager().popBackStack(StackEnum.GETTING_STARTED_SCREEN.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            show(StackEnum.SHOW_SC_LOGIN_SCREEN)
        }
    }

    /**
     * Pops back to the named entry, keeping that entry itself, and reports whether more than one
     * entry is left.
     */
    override fun goBackTo(key: StackEnum): Boolean {
        getSupportFragmentManager().popBackStack(key.name, 0)
        return getSupportFragmentManager().getBackStackEntryCount() > 1
    }

    /**
     * The argument goes straight to setDisplayShowTitleEnabled, so true shows the title.
     */
    override fun hideAndShowTitleInToolBar(isHide: Boolean) {
        val actionBar = getSupportActionBar()
        actionBar?.setDisplayShowTitleEnabled(isHide)
    }

    override fun isNewUser(): Boolean {
        return mIsNewUser
    }

    /**
     * Stores the flag read after a subscription to choose between opening the app and the finish
     * screen; null behaves like false.
     */
    override fun isOpenAppOrNextRegistrationScreen(isOpenApp: Boolean?) {
        isOpenAppOrNextRegistrationScreen = isOpenApp
    }

    override fun isPasswordManuallyMode(): Boolean {
        return mIsPasswordManuallyMode
    }

    /**
     * OK with a list handles each purchase; a cancelled purchase does nothing; an already owned
     * item counts only if PremiumManager already marks the user premium, otherwise a toast is
     * shown and RegistrationManager.onSubscriptionFailed runs. Other response codes are ignored.
     */
    override fun onPurchasesUpdated(p0: BillingResult, list: MutableList<Purchase>?) {
        if (p0.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                handlePurchase(purchase)
            }
        } else if (p0.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else if (p0.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (PremiumManager.isPremium) {
                if (isOpenAppOrNextRegistrationScreen == true) {
                    saveInfoAndStartEngine(false, true)
                } else {
                    show(StackEnum.SHOW_SC_REGISTRATION_FINISH)
                }
            } else {
                ToastUtils.showToast(this, R.string.subscription_error_text)
                RegistrationManager.onSubscriptionFailed(this)
            }

        }
    }

    /**
     * Handles a successful photo pick for SCMyAccountFragment: the path comes from the PHOTO_URI
     * extra and is applied to the fragment found by its own tag only when the file exists.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SCMyAccountFragment.getRequestCode()) {
                val fragmentByTag = supportFragmentManager?.findFragmentByTag(
                    SCMyAccountFragment.getTAG())
                fragmentByTag?.let { fragment ->
                    val imagePath = data?.getStringExtra("com.zalrebex.sociosnetwork.PHOTO_URI")
                    val imageFile = File(imagePath)
                    if (imageFile.exists()) {
                        (fragment as SCMyAccountFragment).setProfileImageUri(Uri.fromFile(imageFile))
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }


    /**
     * Stores the ordinal of the last shown key, or the login screen's when nothing has been shown
     * yet; commit writes synchronously, so the value is stored before this returns.
     */
    fun saveScreen() {
        val preferences = getPreferences(Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(SCREEN_NAME, stackEnum?.ordinal ?: StackEnum.SHOW_SC_LOGIN_SCREEN.ordinal)
        editor.commit()
    }

    /**
     * null leaves the toolbar untouched; otherwise the up arrow is toggled and the left content
     * inset switches between two dimensions, or 0 if no context is set.
     */
    override fun setBackIconVisibility(isVisible: Boolean?) {
        val actionBar = getSupportActionBar()
        if (isVisible != null) {
            actionBar?.setDisplayHomeAsUpEnabled(isVisible)
            if (isVisible) {
                toolbar?.setContentInsetsAbsolute( mContext?.resources?.getDimensionPixelOffset(R.dimen.left_margin_from_screen_edge) ?: 0, 0)
            } else {
                toolbar?.setContentInsetsAbsolute( mContext?.resources?.getDimensionPixelOffset(R.dimen.registartion_screen_margin_left) ?: 0, 0)

            }
        }
    }

    override fun setConfirmButton(confirmItem: MenuItem) {
        confirmMenuItem = confirmItem
    }

    override fun setCountryCode(countryCode: String?) {
        mUserCountryCode = countryCode
    }

    override fun setCountryIso(countryIso: String?) {
        mUserCountryIso = countryIso
    }

    override fun setCountryName(countryName: String?) {
        mUserCountryName = countryName
    }

    /**
     * null keeps the current value.
     */
    override fun setIsAutoPinSuccessful(isAutoPinSuccessful: Boolean?) {
        if (isAutoPinSuccessful != null) {
            mIsAutoPinSuccessful = isAutoPinSuccessful
        }
    }

    override fun setIsForgetPassword(isForgotPassword: Boolean) {
        isForgetPassword = isForgotPassword
    }

    override fun setIsForgotPasswordScreen(isForgotPasswordScreen: Boolean) {
        isForgetPasswordScreen = isForgotPasswordScreen
    }

    override fun setIsGeneratedPassword(isGeneratedPassword: Boolean) {
        mIsGeneratedPassword = isGeneratedPassword
    }

    /**
     * isNewUser must not be null; it is unwrapped with !!.
     */
    override fun setIsNewUser(isNewUser: Boolean?) {
        mIsNewUser = isNewUser!!
    }

    override fun setNickName(nickName: String?) {
        mNickName = nickName
    }

    override fun setPassword(password: String?) {
        mPassword = password
    }

    override fun setPasswordManuallyMode(isPasswordManuallyMode: Boolean) {
        mIsPasswordManuallyMode = isPasswordManuallyMode
    }

    /**
     * null keeps the current stage.
     */
    fun setRegCurrentScreenEnum(regCurrentScreenEnum: ScreenStage?) {
        regCurrentScreenEnum?.let { regCurrentScreenEnum?.let { this.regCurrentScreenEnum = it } }
    }

    override fun setRepeatPassword(r: String?) {
        mRepeatPassword = r
    }

    /**
     * While AppConstants.IS_SIGN_IN_WITH_PASSWORD is true the flag stays true whatever is passed.
     */
    override fun setSignInWithPassword(isSignInWithPassword: Boolean) {
        mIsSignInWithPassword = isSignInWithPassword || AppConstants.IS_SIGN_IN_WITH_PASSWORD
    }

    override fun setSubscrption(subscrption: Boolean?) {
        userHaveSubscription = subscrption
    }

    override fun setTitle(resId: Int) {
        val actionBar: ActionBar? = getSupportActionBar()
        actionBar?.setTitle(resId)
    }

    override fun setToken(token: String) {
        this.token = token
    }

    override fun setToolbarVisibility(visible: Boolean) {
        val actionBar: ActionBar? = getSupportActionBar()
        if (actionBar != null) {
            if (visible) {
                actionBar.show()
            } else {
                actionBar.hide()
            }
        }
    }

    /**
     * Saves the profile through the profile service before keeping it locally.
     */
    override fun setUSerProfile(profile: Profile?) {
        val profileService = ZangiEngine.getInstance().getZangiProfileService()
        profileService.saveProfile(profile)
        mUserProfile = profile
    }

    /**
     * null is ignored; only an empty string makes getUserEmail look up the primary account email
     * again.
     */
    override fun setUserEmail(userEmail: String?) {
        if (userEmail != null) {
            mUserEmail = userEmail
        }
    }

    fun setUserHaveSubscription(subscrption: Boolean?) {
        userHaveSubscription = subscrption
    }

    override fun setUserNumber(number: String?) {
        mUserNumber = number
    }

    override fun setVirtualNetworkList(virtualNetworkList: List<VirtualNetwork>?) {
        this.virtualNetworkList = virtualNetworkList
    }

    /**
     * Dispatches a key: screen keys replace the container's fragment, tagged and back-stack-named
     * by key.name so goBackTo and findFragmentByTag can find them, while action keys start
     * requests or chain into another show() call. The key is recorded in stackEnum after the
     * branch runs.
     */
    override fun show(key: StackEnum) {
        var fragment: Fragment? = null
        var fragmentManager: FragmentManager? = null
        var transaction: FragmentTransaction? = null
        when (key) {
            // Shows the permissions screen and at once starts the background save, whose
            // completion shows FINISH_ACTIVITY_WITH_RESULT and closes the activity.
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                val bundle = getBundle(StackEnum.AUTO_PIN_SUCCESS_SCREEN)
                fragment = RegistrationPermissionsFragment()
                fragment.setArguments(bundle)
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager!!.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
                saveInfoAndStartEngine(false, false)
            }
            // Runs registerLogin in reset mode, whose success leads to RESET_PASSWORD.
            StackEnum.CHECK_ID_AND_PASSWORD -> {
                registerLogin(true)
            }
            StackEnum.CONFIRM_FORGOTTEN_PASSWORD -> approveNumberForgotPassword()
            StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                val bundle = getBundle(StackEnum.CONTACTS_PERMISSION_SCREEN)
                fragment = RegistrationPermissionsFragment()
                fragment.setArguments(bundle)
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager!!.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Finishes with RESULT_OK towards the home screen, then calls
            // CryptManager.addKeysToServer.
            StackEnum.FINISH_ACTIVITY_WITH_RESULT -> {
                finishActivityWithResult(Activity.RESULT_OK, NavigationTarget.SHOW_HOME_SCREEN)
                CryptManager.addKeysToServer()
            }

            // Reuses ScreenMyAccount with is_from_registration set and hides the toolbar for it.
            StackEnum.ADD_PROFILE_SCREEN -> {
                val bundles = Bundle()
                bundles.putBoolean("is_from_registration", true)
                setToolbarVisibility(false)
                fragment = ScreenMyAccount()
                fragment.setArguments(bundles)
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager!!.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Generates a password, marks it as generated and stores it, then continues with
            // REGISTER_USER for a new user or PIN_CODE otherwise; stackEnum ends as
            // GENERATE_PASSWORD because this call's assignment runs after the nested one.
            StackEnum.GENERATE_PASSWORD -> {
                val generatePassword: String = getRegistrationService().generateCharNumericPassword()
                setIsGeneratedPassword(true)
                setPassword(generatePassword)
                show(if (isNewUser()) StackEnum.REGISTER_USER else StackEnum.PIN_CODE)
            }
            // Resets the launcher badge count to 0 before showing getting-started.
            StackEnum.GETTING_STARTED_SCREEN -> {
                val fragment1 = GettingStartedFragment()
                ShortcutBadger.applyCount(this, 0)
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment1, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }
            // Clears cached registration state and starts or refreshes the engine; the flow
            // resumes when the subscription-check notification observed in onCreate arrives.
            StackEnum.HTTP_REGISTRATION_OK -> {
                deleteKillAppData()
                startEngineAndShoeProgress()
            }
            StackEnum.LOGIN_BY_PASSWORD -> {
                loginByPassword()
            }
            StackEnum.LOGIN_USER -> {
                registerLogin(false)
            }

            StackEnum.OPEN_APP -> {
                saveInfoAndStartEngine(false, true)
            }
            // Coming back to the PIN step from the email view after the forgot button switches the
            // stage to ENTER_PIN_FOR_EMAIL, so back from this PIN screen returns to the email
            // view.
            StackEnum.PIN_CODE -> {
                if (regCurrentScreenEnum == ScreenStage.BACK_TO_EMAIL && getForgotBtnClickToBack()) {
                    regCurrentScreenEnum = ScreenStage.ENTER_PIN_FOR_EMAIL
                }
                pinFragment = EnterPinFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager!!.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, pinFragment!!, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Sends the same request as LOGIN_USER.
            StackEnum.REGISTER_USER -> {
                registerLogin(false)
            }
            StackEnum.SET_PASSWORD -> {
                setPasswordV3()
            }
            StackEnum.STORAGE_PERMISSION_SCREEN -> {
                val bundle3 = getBundle(StackEnum.STORAGE_PERMISSION_SCREEN)
                fragment = RegistrationPermissionsFragment()
                fragment.setArguments(bundle3)
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager!!.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_REGISTRATION_FINISH -> {
                val finishFragment = SCRegistrationFinishFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, finishFragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Tagged with SCMyAccountFragment.getTAG(), the tag onActivityResult searches for; the
            // back-stack entry still uses key.name.
            StackEnum.SHOW_SC_MY_ACCOUNT -> {
                val scMyAccountFragment = SCMyAccountFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, scMyAccountFragment, SCMyAccountFragment.getTAG())
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Hides the toolbar and passes haveSubscription, taking null as true.
            StackEnum.SHOW_SC_LOGIN_SCREEN -> {
                setToolbarVisibility(false)
                val fragment = SCLoginFragment()
                val transaction = supportFragmentManager.beginTransaction()
                val bundle = Bundle()
                bundle.putBoolean("haveSubscription", userHaveSubscription ?: true)
                fragment.setArguments(bundle)
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }


            StackEnum.SHOW_SC_REGISTRATION_SUBSCRIPTION_SCREEN -> {
                setToolbarVisibility(false)
                val fragment = RegistrationSubscriptionFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_PROMO_PAGE -> {
                val fragment = ReferenceFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_GENDER -> {
                val fragment = SCSelectGenderFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_HOBIES -> {
                val fragment = HobbiesFragment2()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Switches the window's soft input mode to pan before showing the business form.
            StackEnum.SHOW_SC_BUSINESS -> {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                val fragment = BusinessInfoFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_ALL_DONE -> {
                val fragment = SCAllDoneFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_DESCRIPTION_SCREEN -> {
                val fragment = SCDescriptionFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SCSOCIAL_MEDIA_SCREEN -> {
                val fragment = SocialMediaFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_BUSINESS_JOB -> {
                val fragment = BusinessJobFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }
            StackEnum.SHOW_SC_COUNTRY -> {
                val fragment = CountrySelectFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }
            StackEnum.SHOW_SC_LANGUAGE -> {
                val fragment = LanguagesFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Same BusinessJobFragment class as SHOW_SC_BUSINESS_JOB, stored under a different tag
            // and back-stack name.
            StackEnum.SHOW_SC_BUSINESS_WORKING -> {
                val fragment = BusinessJobFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_BUSINESS_INCOME -> {
                val fragment = BusinessIncomeFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_BUSINESS_INDUSTRY -> {
                val fragment = BusinessIndustryFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_WHAT_DO_YOU_HAVE -> {
                val fragment = HobbiesFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_VISIBLITY -> {
                val fragment = RegistrationVisibilityFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // The fragment is tagged with SCHobbiesFragment.screenTag while the back-stack entry
            // keeps key.name, so findFragmentByTag needs the class tag and goBackTo the key.
            StackEnum.SHOW_GOALS_SCREEN -> {
                val fragment = SCHobbiesFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, SCHobbiesFragment.screenTag)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // As with the goals screen, the fragment tag comes from SCHobbiesFragment2 and the
            // back-stack name from the key.
            StackEnum.SHOW_SC_STATUS_SCREEN -> {
                val fragment = SCHobbiesFragment2()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, SCHobbiesFragment2.getTag())
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_SC_PROFILE_SCREEN -> {

            }

            StackEnum.SHOW_SC_INTRODUCTION -> {
                val fragment = NameEntryFragment()
                val transaction = supportFragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            // Builds a plain user-ID fragment with no on-resume view choice or prefill, unlike
            // showEnterUserIDFragment, and keeps it for back handling.
            StackEnum.ENTER_USER_ID -> {
                enterUserIDFragment = RegistrationUserIdFragment()
                val v2Fragment = getSupportFragmentManager()
                val v2FragmentTransation = v2Fragment.beginTransaction()
                v2FragmentTransation.replace(R.id.registration_fragment_container, enterUserIDFragment!!, key.name)
                v2FragmentTransation.addToBackStack(key.name)
                v2FragmentTransation.commitAllowingStateLoss()
            }

            StackEnum.ENTER_PASSWORD_SCREEN -> {
                val enterpasswordfragment = EnterPasswordFragment()
                val v2Fragment = getSupportFragmentManager()
                val v2FragmentTransation = v2Fragment.beginTransaction()
                v2FragmentTransation.replace(R.id.registration_fragment_container, enterpasswordfragment, key.name)
                v2FragmentTransation.addToBackStack(key.name)
                v2FragmentTransation.commitAllowingStateLoss()
            }

            StackEnum.CREATE_PASSWORD_SCREEN -> {
                val createPasswordFragment = CreatePasswordFragment()
                val v2Fragment = getSupportFragmentManager()
                val v2FragmentTransation = v2Fragment.beginTransaction()
                v2FragmentTransation.replace(R.id.registration_fragment_container, createPasswordFragment, key.name)
                v2FragmentTransation.addToBackStack(key.name)
                v2FragmentTransation.commitAllowingStateLoss()
            }
            // Clears cached state, then lets a password user create a password and otherwise
            // generates one.
            StackEnum.RESET_PASSWORD -> {
                deleteKillAppData()
                show(if (getSignInWithPassword() == true) StackEnum.CREATE_PASSWORD_SCREEN else StackEnum.GENERATE_PASSWORD)
            }

            StackEnum.SHOW_SC_EMAIL_SCREEN -> {
                val emailFragment = SCEmailFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, emailFragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SHOW_INVITE_SOCIOS -> {
            }

            StackEnum.SHOW_SC_VERIFICATION_CODE_SCREEN -> {
                val vrFragment = ScEnterPinFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, vrFragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SC_FORGOT_PASSWORD_SCREEN -> {
                val d2Fragment = ForgotPasswordFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, d2Fragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }

            StackEnum.SC_ENTER_NEW_PASSWORD -> {
                val bFragment = SCNewPasswordFragment()
                fragmentManager = getSupportFragmentManager()
                transaction = fragmentManager.beginTransaction()
                transaction.replace(R.id.registration_fragment_container, bFragment, key.name)
                transaction.addToBackStack(key.name)
                transaction.commitAllowingStateLoss()
            }
        }

        // Recorded last, so saveScreen persists the outermost key of a nested chain.
        this.stackEnum = key
    }

    /**
     * Marks the subscription step as ended so later launches start at login, shows a progress
     * dialog that the subscription-check observer in onCreate dismisses, and starts the engine if
     * it is not running.
     */
    override fun startEngineAndShoeProgress() {
        Engine.getInstance().getConfigurationService().putBoolean("SUBSCRIPTION_IS_ENDED", true, true);
        Logger.info("allDone", "  ----------------------startEngineAndShoeProgress")
        ProgressDialogHelper.showProgress(this, "", "Please Wait", true)
        val engine = Engine.getInstance()
        if (engine != null && !engine.isEngineStarted()) {

            Logger.debug(TAG, "Starts the engine from the splash screen")
            engine.startEngine()
        } else {
            // With the engine already running, messaging is restarted instead of starting the
            // engine.
            Engine.getInstance().getMessagingService().stop()
            Engine.getInstance().getMessagingService().start()
            // registers again, so that the registration's subscription check answers this step
            Engine.getInstance().getPresenceService().reconnect()
        }
    }

    /**
     * Sends a password login with device details and, on success, stores the returned access token
     * and number as the identity before saving or starting the engine.
     */
    private fun loginByPassword() {
        // A random device ID is made once and persisted, so later logins from this install send
        // the same value.
        var udidKey: String? = getConfigurationService().getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        if (udidKey == null) {
            val uuid: UUID = UUID.randomUUID()
            udidKey = uuid.toString()
            getConfigurationService().putString("PHONE_UDID.com.beint.zangi.core.c.b", udidKey, true)
        }
        // Device name as manufacturer plus device, the OS release and the engine version from
        // ZangiWrapper go with the request.
        val phoneName = Build.MANUFACTURER + " " + Build.DEVICE
        val osversion = Build.VERSION.RELEASE
        val engineVersion = ZangiWrapper.getUrlByType(ApiMethod.ENGINE_VERSION.ordinal)
        var lngString: String
        // The language code is URL-encoded; if UTF-8 is unsupported, en is sent.
        try {
            lngString = URLEncoder.encode(getCurrentLanguage(), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            Logger.error(TAG, e.toString())
            lngString = "en"
        }
        val pushCode: String = "2"
        // Referrer source saved under ReferrerUtils.UTM_SOURCE_KEY, empty if none.
        var utm_source = ZangiEngine.getInstance().getConfigurationService().getString(ReferrerUtils.UTM_SOURCE_KEY, "")
        getRegistrationService().loginUserByPassword(getUserID(),
                                    getUserEmail(),
                                    getPassword(),
                                    udidKey,
                                    phoneName,
                                    osversion,
                                    "2.3.4",
                                    engineVersion,
                                    lngString,
                                    pushCode,
                                    utm_source,
                            object : ServiceCallback {
            // Shows a progress dialog; if the text cannot be loaded from resources, the dialog
            // shows an empty message.
            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = getResources().getString(R.string.progress_text_set_verify)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                    progressText = ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                    progressText = ""
                }
                ProgressDialogHelper.showProgress(this@RegistrationActivity, "", progressText, true)
                return null
            }

            override fun onPostExecute(response: ServiceResult<*>?): Any? {
                // The dialog is dismissed only while the activity is not finishing.
                if (!isFinishing()) {
                    ProgressDialogHelper.dismissProgressDialog()
                }
                // The labelled run block lets each error dialog end the handling with
                // return@loginResult.
                run loginResult@{
                    if (response != null) {
                        if (response.isOk()) {
                            // The server can answer OK and still report a wrong password in the
                            // message, which shows the error dialog instead of signing in.
                            if (response.getMessage() != null) {
                                val message = response.getMessage()
                                if (message.contains("Password is wrong")) {
                                    // The dialog's listener sends manual-mode users to
                                    // RESET_PASSWORD and others to PIN_CODE.
                                    val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                                        if (isPasswordManuallyMode()) {
                                            show(StackEnum.RESET_PASSWORD)
                                        } else {
                                            show(StackEnum.PIN_CODE)
                                        }
                                    }
                                    DialogUtils.showAlertDialog(this@RegistrationActivity,
                                        R.string.invalid_passweord,
                                        R.string.password_not_correct_invalid,
                                        R.string.button_try_again,
                                        R.string.forgot_pass_btn, null, onClickListener, false)
                                    return@loginResult
                                }
                            }
                            val smsResult = response.getBody() as SignInResponse
                            // The access token becomes the identity password and the returned
                            // number the identity username.
                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", smsResult.accessToken);
                            ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", smsResult.number);
                            // When an email is set the number comes from the server, so getUserID,
                            // which returns the bare number in that case, uses it from here on.
                            if (!TextUtils.isEmpty(getUserEmail()) ) {
                                setUserNumber(smsResult.number)
                            }
                            if (smsResult.virtualNetworkList != null) {
                                val tempVnList = smsResult.virtualNetworkList
                                if (tempVnList != null && !tempVnList.isEmpty()) {
                                    virtualNetworkList = smsResult.virtualNetworkList
                                }
                            }
                            // Two permission checks with fixed codes decide the route: both
                            // granted saves at once, otherwise HTTP_REGISTRATION_OK starts the
                            // engine first.
                            val isUserInfoVerified = PermissionHelper.checkPermission(this@RegistrationActivity, 1006, false, null)
                            val isContactsPermission = PermissionHelper.checkPermission(this@RegistrationActivity, 1007, false, null)
                            // Marks the password as generated, which the save task stores as 1.
                            setIsGeneratedPassword(true)
                            if (isUserInfoVerified && isContactsPermission) {
                                saveInfoAndStartEngine(true, false)
                            } else {
                                show(StackEnum.HTTP_REGISTRATION_OK)
                            }
                        } else {
                            // Unknown user or invalid ID or password shows the retry-or-forgot
                            // dialog; a failure message containing Password is wrong shows the
                            // same dialog; any other failure shows nothing.
                            if (response.getMessage() == "User does not exist." || response.getMessage() == "Invalid ID or password.") {
                                val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                                    if (isPasswordManuallyMode()) {
                                        show(StackEnum.RESET_PASSWORD)
                                    } else {
                                        show(StackEnum.PIN_CODE)
                                    }
                                }
                                DialogUtils.showAlertDialog(this@RegistrationActivity,
                                    R.string.invalid_passweord,
                                    R.string.password_not_correct_invalid,
                                    R.string.button_try_again,
                                    R.string.forgot_pass_btn, null, onClickListener, false)
                                return@loginResult
                            }
                            val message = response.getMessage()
                            if (message != null && message.contains("Password is wrong")) {
                                val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                                    if (isPasswordManuallyMode()) {
                                        show(StackEnum.RESET_PASSWORD)
                                    } else {
                                        show(StackEnum.PIN_CODE)
                                    }
                                }
                                DialogUtils.showAlertDialog(this@RegistrationActivity,
                                    R.string.invalid_passweord,
                                    R.string.password_not_correct_invalid,
                                    R.string.button_try_again,
                                    R.string.forgot_pass_btn, null, onClickListener, false)
                            }
                        }
                    } else {
                        // A null response is treated as no server connection.
                        DialogUtils.showErrorDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    }
                }
                response?.isOk()
                return null
            }
        })
    }

    /**
     * Registers or logs in with the user ID and either the stored access token or the entered
     * password, depending on AppConstants.USE_ACCESS_TOKEN_AS_PASSWORD. isResetPassword only
     * changes where a confirmed, non-dummy account goes next.
     */
    private fun registerLogin(isResetPassword: Boolean) {
        var password =ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
        getRegistrationService().registerLoginUser(getUserID(),
            if (AppConstants.USE_ACCESS_TOKEN_AS_PASSWORD) password else getPassword(),
            object : ServiceCallback {
            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = getResources().getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                    progressText = ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                    progressText = ""
                }
                ProgressDialogHelper.showProgress(this@RegistrationActivity, "", progressText, true)
                return null
            }

            override fun onPostExecute(response: ServiceResult<*>?): Any? {
                if (response != null) {
                    if (!isFinishing()) {
                        ProgressDialogHelper.dismissProgressDialog()
                    }
                    if (response.isOk()) {

                        // An OK answer with a message proceeds only for Please verify user.,
                        // compared ignoring case, which opens the PIN step; other messages leave
                        // the current screen in place.
                        if (response.getMessage() != null) {
                            if (response.getMessage().equals("Please verify user.", true)) {
                                show(StackEnum.PIN_CODE)
                            }
                        } else {
                            // Without a message the body is a LoginResultItem; a dummy account
                            // still needs the PIN, otherwise reset mode goes to RESET_PASSWORD and
                            // normal mode to HTTP_REGISTRATION_OK.
                            val sendResult = response.getBody() as LoginResultItem
                            if (sendResult.isDummy()) {
                                show(StackEnum.PIN_CODE)
                            } else {
                                when (isResetPassword) {
                                    true -> {
                                        show(StackEnum.RESET_PASSWORD)
                                    }
                                    else -> {
                                        show(StackEnum.HTTP_REGISTRATION_OK)
                                    }
                                }
                            }
                        }
                    } else {
                        // Only these two failure messages show the dialog; its listener goes to
                        // RESET_PASSWORD in manual mode and to CONFIRM_FORGOTTEN_PASSWORD
                        // otherwise, which approveNumberForgotPassword also turns into
                        // RESET_PASSWORD.
                        if (response.getMessage() == "Invalid ID or password." || response.getMessage() == "Password is wrong") {
                            val onClickListener = DialogInterface.OnClickListener { dialog, which ->
                                if (isPasswordManuallyMode()) {
                                    show(StackEnum.RESET_PASSWORD)
                                } else {
                                    show(StackEnum.CONFIRM_FORGOTTEN_PASSWORD)
                                }
                            }
                            DialogUtils.showAlertDialog(this@RegistrationActivity,
                                R.string.invalid_passweord,
                                R.string.password_not_correct_invalid,
                                R.string.button_try_again,
                                R.string.forgot_pass_btn, null, onClickListener, false)
                        }
                    }
                } else {
                    // Without a response the dialog is dismissed regardless of isFinishing.
                    ProgressDialogHelper.dismissProgressDialog()
                    DialogUtils.showErrorDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Asks for the details of one subscription SKU and launches the purchase flow with the first
     * entry of the result; a null list launches nothing.
     */
    private fun querySkuDetails() {
        val list = ArrayList<String>()
        list.add("socios.inapp.subscription_1")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(list)
        params.setType(BillingClient.SkuType.SUBS)
        billingClient?.let {
            it.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
                skuDetailsList?.let {
                    var details =  skuDetailsList[0]
                    details?.let {
                        val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build()
                        // runOnUiThread keeps launchBillingFlow on the main thread whichever
                        // thread delivers the callback.
                        runOnUiThread {
                            billingClient?.launchBillingFlow(this@RegistrationActivity, billingFlowParams)
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the ISO code from the countryCode entry of the response map, stores it, and looks up
     * the matching country code in the item repository before formatting it; a missing body or
     * entry changes nothing.
     */
    private fun saveGetLocationResponse(response: ServiceResult<Map<String, String>>?) {
        if (response != null && response.getBody() != null) {
            val countryIso = response.getBody()["countryCode"]
            Logger.info(TAG, "REGISTRATION getLocation() onPostExecute                 " + countryIso)
            if (countryIso != null) {
                setCountryIso(countryIso)
                val countryShortData = MainApplication.getItemRepository()?.getItem(countryIso)
                setCountryCode(CountryCodeUtils.formatCountryCode(countryShortData?.code?.toString() ?: "null"))
            }
        }
    }


    private fun getRegistrationService(): RegistrationService = Engine.getInstance().getRegistrationService()

    /**
     * Requests the location only when the network service reports an active connection; otherwise
     * a toast tells the user and the INTERNET_CONECTED observer tries again later.
     */
    private fun getLocation() {
        val connService = Engine.getInstance().getNetworkService()
        if (connService.isActive()) {
            Engine.getInstance().getRegistrationService().getLocation(object : ServiceCallback {
                override fun onPreExecute(): Any? {
                    Logger.info(TAG, "REGISTRATION getLocation() onPreExecute")
                    return null
                }

                override fun onPostExecute(response: ServiceResult<*>?): Any? {
                    Logger.info(TAG, "REGISTRATION getLocation() onPostExecute                 " + response)
                    // The response body is taken to be a string map; the cast is unchecked.
                    saveGetLocationResponse(response as ServiceResult<Map<String, String>>?)
                    return null
                }
            })
        } else {
            ToastUtils.showToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Parses the cached REGISTRATION_OBJACT JSON with Gson; empty or the text null yields null.
     */
    private fun getRegistrationObject(): RegistrationObject? {
        val registrationObjActCache = Engine.getInstance().getConfigurationService().getString(
            "REGISTRATION_OBJACT", null)
        if (!TextUtils.isEmpty(registrationObjActCache) && "null" != registrationObjActCache) {
            return Gson().fromJson(registrationObjActCache, RegistrationObject::class.java)
        }
        return null
    }

    /**
     * Sends mPassword to the server; success continues with HTTP_REGISTRATION_OK, and any failure,
     * including no response, shows the connection error dialog.
     */
    private fun setPasswordV3() {
        getRegistrationService().setPassword(mPassword, object : ServiceCallback {
            override fun onPreExecute(): Any? {
                var progressText = ""
                try {
                    progressText = getResources().getString(R.string.progress_text_register_login)
                } catch (e: IllegalStateException) {
                    Logger.error(TAG, e.message)
                    progressText = ""
                } catch (e: Resources.NotFoundException) {
                    Logger.error(TAG, e.message)
                    progressText = ""
                }
                ProgressDialogHelper.showProgress(this@RegistrationActivity, "", progressText, true)
                return null
            }

            override fun onPostExecute(response: ServiceResult<*>?): Any? {
                if (response != null) {
                    if (!isFinishing()) {
                        ProgressDialogHelper.dismissProgressDialog()
                    }
                    if (response.isOk()) {
                        show(StackEnum.HTTP_REGISTRATION_OK)
                    } else {
                        DialogUtils.showErrorDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                    }
                } else {
                    ProgressDialogHelper.dismissProgressDialog()
                    DialogUtils.showErrorDialog(this@RegistrationActivity, R.string.not_connected_server_error, true)
                }
                return null
            }
        })
    }

    /**
     * Cancels any pending save, then builds RegistrationInfo from the current fields in the
     * background and hands it with the country, network and token data to RegistrationManager; on
     * completion, on the main thread, FINISH_ACTIVITY_WITH_RESULT closes the activity.
     */
    private fun saveInfoAndStartEngine(isSetVerified: Boolean, isFetchRemoteContacts: Boolean) {
        if (regOkAsyncTask != null) {
            if (!regOkAsyncTask!!.isCancelled()) {
                // cancel(false) does not interrupt a running doInBackground, but a cancelled
                // AsyncTask skips onPostExecute, so a cancelled save never shows
                // FINISH_ACTIVITY_WITH_RESULT.
                regOkAsyncTask!!.cancel(false)
            }
        }

        regOkAsyncTask = object : AsyncTask<Void?, Void?, Void?>() {
            @SuppressLint("StaticFieldLeak")
            protected override fun doInBackground(vararg params: Void?): Void? {
                // The stored access token is saved as the token and, when
                // USE_ACCESS_TOKEN_AS_PASSWORD is set, also as the password.
                var token = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", "");
                val vo = RegistrationInfo()
                vo.setUserId(getUserID())
                vo.setEmail(getUserEmail())
                vo.setNickName(getNickName())
                vo.setPassword(if (AppConstants.USE_ACCESS_TOKEN_AS_PASSWORD) token else getPassword())
                // The generated flag is stored as 1 or 0.
                vo.setGeneratedPassword(if (getIsGeneratedPassword()) 1 else 0)
                RegistrationManager.saveRegistrationInfo(vo, getUserNumber(), getNickName(), getCountryCode(), getCountryName(), getCountryIso(), isNewUser(), token, virtualNetworkList)
                return null
            }

            override fun onPostExecute(result: Void?) {
                super.onPostExecute(result)
                show(StackEnum.FINISH_ACTIVITY_WITH_RESULT)
            }
        }
        // Runs on the application's background executor instead of the serial executor that
        // execute() would use.
        regOkAsyncTask!!.executeOnExecutor(MainApplication.getBackgroundExecutor())
    }

    /**
     * Intent extra keys shared with code that starts this activity or reads its result, plus
     * request codes.
     */
    companion object {
        const val BUNDLE_REGISTRATION_ENUM_KEY = "BUNDLE_REGISTRATION_ENUM_KEY"
        const val BUNDLE_REGISTRATION_FINISH_RESULT_KEY = "BUNDLE_REGISTRATION_FINISH_RESULT_KEY"
        const val BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE = "BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE"
        const val HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE = 4854
        var IMAGE_REQUEST_CODE = 555
        var VIDEO_REQUEST_CODE = 777
    }
}
