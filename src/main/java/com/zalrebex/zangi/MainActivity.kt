/*
 * Serves as the app's entry activity. It routes a launch intent, a notification tap or a VIEW deep
 * link to the right screen, and often finishes itself afterwards. Incoming intents first go
 * through getDeepLinkFromIntent, which turns recognised link URIs into a bundle carrying an action
 * ordinal and an id. handleAction then maps that ordinal to call, chat or home-screen navigation
 * through the engine singleton and its shared launch bundle. When no action is given, onCreate
 * chooses between the registration screen and the home screen; it also registers a ringer-mode
 * receiver and a login observer, which onDestroy removes.
 */
package com.zalrebex.zangi

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioManager
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.actions.NavigationTarget
import com.zalrebex.zangi.actions.NotificationAction
import com.zalrebex.zangi.core.managers.DeepLinkManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.managers.SessionManager
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.ChatScreenManager
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.settings.more.settings.ChooseLanguageFragment
import com.zalrebex.zangi.screens.utils.ImageLoader
import java.lang.ref.WeakReference
import java.security.MessageDigest

class MainActivity : AppCompatActivity() {

    companion object {
        var IMAGE_REQUEST_CODE: Int = 555

        var VIDEO_REQUEST_CODE = 777
    }

    private val TAG = MainActivity::class.java.canonicalName
    /**
     * Stays 0 here, so onActivityResult treats any RESULT_OK result with request code 0 as coming
     * from the splash screen.
     */
    private var RC_SPLASH: Int = 0
    private var fragmentLayout: FrameLayout? = null
    /**
     * Set when a notification arrived while a call activity existed; onResume then opens home once
     * that call activity is gone, and only then clears the flag.
     */
    private var fromPush: Boolean = false
    /**
     * Created on the background thread in onCreate and unregistered in onDestroy; null means there
     * is nothing to unregister.
     */
    private var mRingToneStateReceiver: BroadcastReceiver? = null

    init {
        Logger.info(TAG, "MainAppActivity Constructor!!!!!")
    }

    /**
     * Set by getDeepLinkFromIntent for recognised links; it is checked at the end of onCreate,
     * which then finishes the activity after routing.
     */
    private var isFinishActivityOnResum = false

    /**
     * Returns extras unchanged unless the intent is ACTION_VIEW with a recognised URI; in that
     * case it adds an action ordinal and an id, creating a bundle if extras was null. The three
     * checks are not exclusive, so a URI matching several ends up with the last matching action. A
     * null return means no extras and no recognised link, which onCreate treats as nothing to
     * open.
     */
    private fun getDeepLinkFromIntent(intent: Intent?, extras: Bundle?): Bundle? {
        var data: Bundle? = extras
        if (intent?.action != null && intent.action == Intent.ACTION_VIEW) {
            val intentData = intent.data
            if (intentData != null && (intentData.toString().startsWith("https://messenger.example/networks") || intentData.toString().contains("messenger://resolve?networks"))) {
                if (data == null) {
                    data = Bundle()
                }

                data.putInt("action", NotificationAction.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal)
                // The id is the last path segment; when the URI has no path, it is everything
                // after the first '='. For example, a custom-scheme URI whose only content is the
                // query networks=abc yields abc. With no '=' at all, indexOf gives -1, so the
                // substring starts at 0 and the whole URI becomes the id.
                var id = intentData.lastPathSegment
                if (id == null) {
                    id = intentData.toString().substring(intentData.toString().indexOf('=') + 1, intentData.toString().length)
                }
                data.putString("id", id)
                isFinishActivityOnResum = true
            }
            // Same shape as the networks case, but selects the services screen.
            if (intentData != null && (intentData.toString().contains("messenger://resolve?services") || (intentData.toString().contains("https://messenger.example/services")))) {
                if (data == null) {
                    data = Bundle()
                }
                data.putInt("action", NotificationAction.ACTION_SHOW_SERVICES_SCREEN.ordinal)
                var id = intentData.lastPathSegment
                if (id == null) {
                    id = intentData.toString().substring(intentData.toString().indexOf('=') + 1, intentData.toString().length)
                }
                data.putString("id", id)
                isFinishActivityOnResum = true
            }

            // Matched case-insensitively (third argument true), unlike the two checks above.
            if (intentData != null && intentData.toString().contains("https://services.portal.example/dl/referral", true)) {
                if (data == null) {
                    data = Bundle()
                }
                data.putInt("action", NotificationAction.ACTION_REFERENCE_TYPE.ordinal)
                var id = intentData.lastPathSegment
                if (id == null) {
                    id = intentData.toString().substring(intentData.toString().indexOf('=') + 1, intentData.toString().length)
                }

                // Ignore a referral link carrying the user's own code
                val zangiReferenceCode = ZangiEngine.getInstance().audioHelper.launchBundle.getString("SC_REFERENCE_CODE", "")
                if (zangiReferenceCode == id) {
                    id = ""
                }

                // Stored in the profile service right away and also copied into the bundle, so
                // handleAction stores it again from the bundle value; a self-referral stores an
                // empty string.
                ZangiEngine.getInstance().profileService.setString("SC_INVITE_REFERENCE_CODE", id)
                data.putString("SC_INVITE_REFERENCE_CODE", id)
                // Finishes after routing only if the home screen already exists; on a cold start
                // this activity stays open.
                isFinishActivityOnResum = HomeActivity.getInstance() != null
            }
        }

        return data
    }

    /**
     * Dispatches on the int action by comparing it with NotificationAction ordinals, so senders
     * and this code must share the same enum order. A missing action defaults to ACTION_NONE,
     * which no branch names, so it lands in the final else and behaves like a missed-call tap.
     * Most branches write a tab index and flags into the engine's shared launch bundle just before
     * opening the home screen.
     */
    private fun handleAction(bundle: Bundle) {
        Logger.info(TAG, "!!!!!Bundle" + bundle)
        val action = bundle.getInt("action", NotificationAction.ACTION_NONE.ordinal)
        if (action == NotificationAction.ACTION_RESTORE_LAST_STATE.ordinal) {
            // Restores the screen at stack position 0, unless a call activity exists, in which
            // case the call screen takes priority.
            val screenName = ZangiEngine.getInstance().audioHelper.getScreenName(0)
            Logger.debug(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + screenName!!)

            if (CallingFragmentActivity.getInstance() != null) {
                BaseCallScreenFragment.navigationManager.openCallScreen()
            } else {
                BaseCallScreenFragment.navigationManager.openScreen(screenName)
            }
        } else if (action == NotificationAction.ACTION_SHOW_SMS.ordinal) {
            // The message parcel is read from the unreadMsgAction key; if it is absent, no
            // conversation opens, but registration is still marked complete.
            val msg = bundle.getParcelable<Parcelable>(AppConstants.unreadMsgAction) as MsgNotification?
            if (msg != null) {
                ChatScreenManager.openConversation(msg.getJid(), msg.getDisplayEmail(), null, msg.isGroup(), msg.getDisplayNumber(), msg.getDisplayName(), null)
            }
            Logger.info(TAG, "Run from notification!!!!!")
            ZangiEngine.getInstance().audioHelper.setRegistrationComplete(true)
        } else if (action == NotificationAction.ACTION_SHOW_MISSED_CALL.ordinal) {
            Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            // Returns early with fromPush set, so the home screen opens later from onResume once
            // the call activity is gone.
            if (CallingFragmentActivity.getInstance() != null) {
                BaseCallScreenFragment.navigationManager.openCallScreen()
                fromPush = true
                return
            }
            // Broadcast is sent before switching to tab index 2 of the home screen.
            MainApplication.context.sendBroadcast(Intent("com.zalrebex.sociosnetwork.ScreenRecent.badge"))
            ZangiEngine.getInstance().audioHelper.launchBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 2)
            ZangiEngine.getInstance().audioHelper.openHomeScreen()
        } else if (action == NotificationAction.ACTION_SHOW_AVSCREEN.ordinal) {
            Logger.debug(TAG, "Main.ACTION_SHOW_AVSCREEN")
            BaseCallScreenFragment.navigationManager.openCallScreen()
            ZangiEngine.getInstance().audioHelper.setRegistrationComplete(true)
        } else if (action == NotificationAction.ACTION_SHOW_CONTSHARE_SCREEN.ordinal) {
            ZangiEngine.getInstance().audioHelper.launchBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 3)
            ZangiEngine.getInstance().audioHelper.openHomeScreen()
        } else if (action == NotificationAction.ACTION_SHOW_VIRTUAL_NETWORK_SCREEN.ordinal) {
            // The link id and a view flag travel through the launch bundle rather than the intent;
            // services uses the same tab index 1 with a different flag.
            ZangiEngine.getInstance().audioHelper.launchBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1)
            ZangiEngine.getInstance().audioHelper.launchBundle.putString("id", bundle.getString("id"))
            ZangiEngine.getInstance().audioHelper.launchBundle.putBoolean("IS_SHOW_VIRTUAL_NETWORK_VIEW", true)
            ZangiEngine.getInstance().audioHelper.openHomeScreen()
        } else if (action == NotificationAction.ACTION_SHOW_SERVICES_SCREEN.ordinal) {
            ZangiEngine.getInstance().audioHelper.launchBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 1)
            ZangiEngine.getInstance().audioHelper.launchBundle.putString("id", bundle.getString("id"))
            ZangiEngine.getInstance().audioHelper.launchBundle.putBoolean("IS_SHOW_SERVICES_VIEW", true)
            ZangiEngine.getInstance().audioHelper.openHomeScreen()
        } else if (action == NotificationAction.ACTION_REFERENCE_TYPE.ordinal) {
            ZangiEngine.getInstance().audioHelper.launchBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 0)
            // Reads the code placed by getDeepLinkFromIntent; a bundle without it passes null.
            ZangiEngine.getInstance().profileService.setString("SC_INVITE_REFERENCE_CODE", bundle.getString("SC_INVITE_REFERENCE_CODE"))
            ZangiEngine.getInstance().audioHelper.openHomeScreen()
        } else {
            // Same handling as the missed-call branch, applied to ACTION_NONE and any ordinal not
            // matched above.
            Logger.info(TAG, "MainActivity handleAction default: case")
            Logger.info(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance())
            if (CallingFragmentActivity.getInstance() != null) {
                BaseCallScreenFragment.navigationManager.openCallScreen()
                fromPush = true
                return
            }
            MainApplication.context.sendBroadcast(Intent("com.zalrebex.sociosnetwork.ScreenRecent.badge"))
            ZangiEngine.getInstance().audioHelper.launchBundle.putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 2)
            ZangiEngine.getInstance().audioHelper.openHomeScreen()
        }
    }

    /**
     * Builds a non-cancelable dialog whose only way out is the positive button, which logs the
     * user out.
     */
    private fun showAlertWithMessage(messageId: Int) {
        val builder = AlertDialog.Builder(this, R.style.AppDialogTheme)
        builder.setTitle(R.string.titel_zangi)
        builder.setMessage(messageId)
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.verify_txt) { dialog, id -> signOutClickHandler() }
        val alert = builder.create()
        // Swallow all keys so the dialog cannot be dismissed
        alert.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            Logger.debug(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode)
            true
        })
        alert.show()
    }

    private fun signOutClickHandler() {
        SessionManager.logout(this)
    }

    /**
     * Runs before onCreate, so the locale must be applied here for resources loaded later to use
     * it. A stored code of default means follow the device language, read from the system
     * configuration. Either way, the base context is wrapped by SystemServiceManager.setLocale
     * before super is called.
     */
    override fun attachBaseContext(base: Context) {
        var localeCode = ZangiEngine.getInstance().profileService.getString(AppConstants.languageCodeKey, "default")
        val context: Context
        if (localeCode != "default") {
            context = SystemServiceManager.setLocale(base, localeCode)
        } else {
            localeCode = Resources.getSystem().configuration.locale.language
            context = SystemServiceManager.setLocale(base, localeCode)
        }
        super.attachBaseContext(context)
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of the named package; any failure,
     * including a missing package, is logged and swallowed.
     */
    fun generateSSHKey(context: Context) {
        try {
            val info = context.packageManager.getPackageInfo(
                    "com.zalrebex.sociosnetwork",
                    PackageManager.GET_SIGNATURES)
            for (signature in info.signatures!!) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                Logger.debug("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT))
            }
        } catch (e: Exception) {
            Logger.error("AppLog", "error:", e)
        }

    }

    /**
     * Only RESULT_OK results act. The registration result carries a NavigationTarget; only
     * SHOW_HOME_SCREEN leads anywhere, and other targets are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.debug(TAG, "onActivityResult($requestCode,$resultCode)")
        if (resultCode == RESULT_OK) {
            if (requestCode == RC_SPLASH) {
                Logger.debug(TAG, "Result from splash screen")
            } else if (requestCode == RegistrationActivity.HTTP_REGISTRATION_ACTIVITY_REQUEST_CODE && data != null && data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                val navigation = data.getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY") as NavigationTarget
                Logger.debug(TAG, "onActivityResult() ActivityNavigation = " + navigation.name)
                when (navigation) {
                    NavigationTarget.SHOW_HOME_SCREEN -> ZangiEngine.getInstance().audioHelper.openHomeScreen()
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * setTheme comes before super.onCreate so that the transparent theme applies to the window.
     */
    override fun onCreate(data: Bundle?) {
        setTheme(R.style.Transparent)
        super.onCreate(data)
        Logger.info("mainlog", "MainActivity onCreate!!!!!")
        DeepLinkManager.check(WeakReference(this))

        Logger.info("haaaaaaaaaaaaaaaaaaaaaaaaas", "---------------------------------------")

        MainApplication.setMainContext(applicationContext)

        if (ZangiEngine.getInstance().profileService.getBoolean(AppConstants.isLanguageChangeKey, false)) {
            ZangiEngine.getInstance().profileService.setBoolean(AppConstants.isLanguageChangeKey, false, true)
        }

        if (ZangiEngine.getInstance().profileService.getBoolean(AppConstants.isLanguageChangeKey, false)) {
            ZangiEngine.getInstance().profileService.setBoolean(AppConstants.isLanguageChangeKey, false, true)
            ZangiEngine.getInstance().audioHelper.openScreen(ChooseLanguageFragment::class.java)
        }

        // Extras pass through the deep-link parser, which may add to them or create a bundle.
        var bundle: Bundle? = intent.extras
        bundle = getDeepLinkFromIntent(intent, bundle)

        // Already running and nothing to open: just close this trampoline activity
        val wasNotStarted = HomeActivity.getInstance() == null && ZangiEngine.getInstance().currentActivity == null
        if (!wasNotStarted  && bundle == null) {
            finish()
            return
        }
        // Set only after the early-exit check, so an instance that finishes at once never becomes
        // the engine's current activity.
        ZangiEngine.getInstance().currentActivity = this

        // With no action, engine state decides: a running engine goes home. Otherwise, the asset
        // manager is set and the session decides between the login registration screen and
        // auto-login to home.
        if (bundle?.get("action") != null) {
            handleAction(bundle)
        } else {
            if (ZangiEngine.getInstance().isEngineStarted) {
                Logger.info("mainlog", "!!!!!!!!!!!!ENGINE STARTED")
                ZangiEngine.getInstance().audioHelper.openHomeScreen()
            } else {
                ZangiEngine.getInstance().setAssetManager(applicationContext.assets)

                if (!SessionManager.isContinue()) {
                    Logger.info("mainlog", "!!!!!!!!!!!!CONTINUE STATE" + ZangiEngine.getInstance().profileService.getString(PreferenceKeys.REGISTRATION_ID_KEY, "!!!!!NO GCM REG ID"))
                    ZangiEngine.getInstance().audioHelper.showRegistrationScreen(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN)
                    SessionManager.loggedOut = true
                } else {
                    Logger.info("mainlog", "!!!!!!!!!!!!AUTOLOGIN STATE")
                    ZangiEngine.getInstance().audioHelper.openHomeScreen()
                }
            }
        }

        // Finishes after routing; the navigation calls above have already been issued.
        if (isFinishActivityOnResum) {
            finish()
        }

        // Cache setup, receiver registration and chat housekeeping run off the main thread; the
        // receiver posts its engine calls back through the main executor.
        val thread = object : Thread() {
            override fun run() {
                ImageLoader.initCache(supportFragmentManager, 0.05f)
                mRingToneStateReceiver = object : BroadcastReceiver() {
                    public override fun onReceive(context: Context, intent: Intent) {
                        MainApplication.mainExecutor.execute { ZangiEngine.getInstance().accountService.setMode(-1)
                            ZangiEngine.getInstance().accountService.hideLoading()
                        }
                    }
                }
                registerReceiver(mRingToneStateReceiver, IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION))
                ChatScreenManager.markPendingTransfersFailed()
                volumeControlStream = AudioManager.STREAM_RING
                ChatScreenManager.loadBackgroundAsync()
            }
        }
        thread.start()

        // The observer starts the engine on SEND_LOGIN_ACTION and is removed in onDestroy by
        // removeObserverFromAll.
        NotificationCenter.addObserver(this, NotificationId.SEND_LOGIN_ACTION) { ZangiEngine.getInstance().startEngine2() }
    }

    /**
     * Unregisters before super.onDestroy while the receiver reference is still held.
     * currentActivity is cleared only if it still points here, so a newer instance stays
     * registered.
     */
    override fun onDestroy() {
        if (mRingToneStateReceiver != null) {
            unregisterReceiver(mRingToneStateReceiver)
            mRingToneStateReceiver = null
        }

        super.onDestroy()
        Logger.info(TAG, "!!!!! onDestroy")
        if (this == ZangiEngine.getInstance().currentActivity) {
            ZangiEngine.getInstance().currentActivity = null
        }
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * A non-null bundle is routed, even plain extras without an action. A FragmentName extra equal
     * to HomeActivity opens home; anything else goes to handleAction, where the default branch
     * applies if no action is set. Without extras or a link, a launcher intent restores the screen
     * at stack position 0 unless it is the home screen; all other intents open home.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Logger.info("mainlog", "MAIN NEW INTENT!!!!!" + intent)
        if (!ZangiEngine.getInstance().isEngineStarted) {
            Logger.info(TAG, "Engine was stopped!!!!!")
        }
        val bundle = getDeepLinkFromIntent(intent, intent?.extras)
        if (bundle != null) {
            val fromBundle = intent?.getSerializableExtra("com.zalrebex.sociosnetwork.FragmentName") as Class<*>?
            if (fromBundle != null && fromBundle == HomeActivity::class.java) {
                ZangiEngine.getInstance().audioHelper.openHomeScreen()
                Logger.verbose(TAG, "FROM BUNDLE !!!!!")
            } else {
                handleAction(bundle)
            }
        } else {
            if (intent != null && intent.categories != null && intent.categories.contains(Intent.CATEGORY_LAUNCHER)) {
                val name = BaseCallScreenFragment.navigationManager.getScreenName(0)
                if (name != null && HomeActivity::class.java.canonicalName  != name) {
                    BaseCallScreenFragment.navigationManager.openScreen(name)
                } else {
                    ZangiEngine.getInstance().audioHelper.openHomeScreen()
                    Logger.verbose(TAG, "FROM BUNDLE 2222222!!!!!")
                }
            } else {
                ZangiEngine.getInstance().audioHelper.openHomeScreen()
                Logger.verbose(TAG, "FROM BUNDLE 3333333333!!!!!")
            }
        }
    }

    /**
     * Registers this as the foreground activity on every resume, then completes any pending
     * fromPush navigation once no call activity exists.
     */
    override fun onResume() {
        super.onResume()
        ZangiEngine.getInstance().setForegroundActivity(this)
        if (fromPush) {
            if (CallingFragmentActivity.getInstance() == null) {
                ZangiEngine.getInstance().audioHelper.openHomeScreen()
                fromPush = false
            }
        }
    }

}
