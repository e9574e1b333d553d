/*
 * Runs the signed-in session. The login overloads write the user's identity, location and server
 * values into the profile service, mark the session as continuing, refresh the HTTP services,
 * select the first virtual network and stop the registration service. logout clears the profile
 * but carries a handful of values across the reset. It then closes the activities and
 * notifications, starts MainActivity in a new task, and unregisters push and stops the engine on a
 * background thread. The continue flag is cached here, and setContinue keeps it in step with the
 * profile and with SignalingMessageHandler.
 */
package com.zalrebex.zangi.managers

import android.content.Context
import android.content.Intent

import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api2.MissedCallCounter
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.info.ItemInfo
import com.zalrebex.zangi.core.services.impl.HTTPServices
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.services.impl.SignalingMessageHandler
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.CallNameHolder
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.screens.HomeActivity

object SessionManager {

    private val TAG = SessionManager::class.java.canonicalName

    /**
     * Holds the first value read for the profile's "continue" flag, and null means it has not been
     * read yet. After that read, isContinue no longer checks the profile and relies on setContinue
     * to keep the cache current.
     */
    private var continueCache: Boolean? = null
    /**
     * logout sets this to true, and nothing in this object sets it back to false.
     */
    var loggedOut = false

    /**
     * Ends the active AvSession, and only logs when there is none. A session in the fake call
     * state is ended through hangUpFakeCall, and any other session through hangUp.
     */
    fun hangUpCall() {
        Logger.info(TAG, "!!!!!hangup call when sign ou")
        val s = AvSession.getActiveSession()
        if (s != null) {
            val startHangupTime = System.currentTimeMillis()
            Logger.info(
                TAG,
                "hangUpCall Session Id = " + s.getSessionId() + "getActivityArgs()=" + Engine.getInstance().screenService.getLaunchBundle().toString()
            )
            Logger.info(
                TAG,
                "!!!!!HangUp time" + (System.currentTimeMillis() - startHangupTime)
            )
            if (s.isFakeCallState()) {
                s.hangUpFakeCall()
            } else {
                s.hangUp()
            }
        }
    }

    /** isContinue() under the name the property-style callers use. */
    @get:JvmName("isContinueValue")
    val isContinue: Boolean
        get() = isContinue()

    /**
     * Loads the flag from the profile with false as the default on the first call. Later calls
     * return the cached value even if the profile value has changed by another route.
     */
    fun isContinue(): Boolean {
        if (continueCache == null) {
            continueCache =
                Engine.getInstance().getProfileService().getBoolean("continue", false)
        }
        return continueCache!!
    }

    /**
     * Writes the cache, the saved profile value and SignalingMessageHandler in one call, so all
     * three hold the same value afterwards.
     */
    fun setContinue(continueFlag: Boolean) {
        continueCache = continueFlag
        ZangiEngine.getInstance().getProfileService()
            .setBoolean("continue", continueFlag)
        SignalingMessageHandler.setContinueFlag(continueFlag)
    }

    /**
     * Stores the signed-in identity in the profile and moves the app into the continuing state.
     * Each identity setString passes true as its third argument, and SIP_HOST is always written as
     * the fixed sip2.voice.example. When zangiUser is null, every value taken from it is passed as
     * null.
     */
    fun login(
        zangiUser: ItemInfo?,
        phoneNumber: String?,
        zipCode: String?,
        countryName: String?,
        iso: String?,
        isFirstLogin: Boolean,
        password: String?,
        networks: List<VirtualNetwork>?,
    ) {
        Logger.info(TAG, "Log in $phoneNumber")
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", phoneNumber,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_USERNAME.com.beint.zangi.core.c.b",
            zangiUser?.getEmail(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b",
            zangiUser?.getPhone(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
            if (Constants.vibrationEnabled) password else zangiUser?.getNickname(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b",
            zangiUser?.getEmail(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b",
            countryName,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b",
            iso,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "SIP_HOST.com.beint.zangi.core.c.b",
            "sip2.voice.example",
            true
        )

        // The dummy-user flag is set to false on every login, and unlike the identity strings it
        // is written without a third argument.
        ZangiEngine.getInstance().getProfileService().setBoolean(
            "IS_DUMMY_USER.com.beint.zangi.core.c.b",
            false
        )
        // This is written only when isFirstLogin is true; otherwise IS_FROM_FIRST_LOGIN keeps
        // whatever the profile already holds.
        if (isFirstLogin) {
            ZangiEngine.getInstance().getProfileService().setBoolean(
                "IS_FROM_FIRST_LOGIN",
                false,
                true
            )
        }
        setContinue(true)
        HTTPServices.refresh()
        // A null or empty list leaves the network settings unchanged. Otherwise the whole list is
        // saved, and its first element becomes the current network in both CallNameHolder and the
        // transport service. For example, with the list [A, B], A is posted and updateNetwork
        // receives A's networkId and callName.
        if (networks != null && !networks.isEmpty()) {
            CallNameHolder.getCurrentNetwork().postValue(networks.get(0))
            ZangiEngine.getInstance().getTransportService().saveVirtualNetworks(networks)
            val chosenNetwork = networks.get(0)
            ZangiEngine.getInstance().getTransportService()
                .updateNetwork(chosenNetwork.networkId, chosenNetwork.callName)
        }
        // Stopping the registration service is the last engine step of login; only the user-info
        // save follows it.
        Engine.getInstance().getRegistrationService().stop()
        // getUserInfoSaver may return null, and then the user info is simply not saved.
        var ui = MainApplication.getUserInfoSaver()
        if (ui != null) {
            ui.saveInfo(zangiUser)
        }
    }

    /**
     * Does the same as the other login overload, except that nickname is also stored under
     * USER_NICK_NAME. Keep the two bodies matched when changing either one.
     */
    fun login(
        zangiUser: ItemInfo?,
        phoneNumber: String?,
        nickname: String?,
        zipCode: String?,
        countryName: String?,
        iso: String?,
        isFirstLogin: Boolean,
        password: String?,
        networks: List<VirtualNetwork>?,
    ) {
        Logger.info(TAG, "Log in $phoneNumber")
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_PHONE_NUMBER.com.beint.zangi.core.c.b", phoneNumber,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "USER_NICK_NAME.com.beint.zangi.core.c.b", nickname,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_USERNAME.com.beint.zangi.core.c.b",
            zangiUser?.getEmail(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_USER_EMAIL.com.beint.zangi.core.c.b",
            zangiUser?.getPhone(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_PASSWORD.com.beint.zangi.core.c.b",
            if (Constants.vibrationEnabled) password else zangiUser?.getNickname(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_DISPLAY_NAME.com.beint.zangi.core.c.b",
            zangiUser?.getEmail(),
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_ZIP_CODE.com.beint.zangi.core.c.b", zipCode,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_COUNTRY_NAME.com.beint.zangi.core.c.b",
            countryName,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "IDENTITY_COUNTRY_ISO.com.beint.zangi.core.c.b",
            iso,
            true
        )
        ZangiEngine.getInstance().getProfileService().setString(
            "SIP_HOST.com.beint.zangi.core.c.b",
            "sip2.voice.example",
            true
        )

        ZangiEngine.getInstance().getProfileService().setBoolean(
            "IS_DUMMY_USER.com.beint.zangi.core.c.b",
            false
        )
        if (isFirstLogin) {
            ZangiEngine.getInstance().getProfileService().setBoolean(
                "IS_FROM_FIRST_LOGIN",
                false,
                true
            )
        }
        setContinue(true)
        HTTPServices.refresh()
        if (networks != null && !networks.isEmpty()) {
            CallNameHolder.getCurrentNetwork().postValue(networks.get(0))
            ZangiEngine.getInstance().getTransportService().saveVirtualNetworks(networks)
            val item = networks.get(0)
            ZangiEngine.getInstance().getTransportService().updateNetwork(item.networkId, item.callName)
        }
        Engine.getInstance().getRegistrationService().stop()
        var ui = MainApplication.getUserInfoSaver()
        if (ui != null) {
            ui.saveInfo(zangiUser)
        }
    }

    /**
     * Signs the user out, and the order of steps matters. Values that must outlive the session are
     * read first, then the profile is cleared and those values are written back. After that the UI
     * is closed and MainActivity is started in a new task.
     */
    fun logout(context: Context) {
        Logger.info(TAG, "Log out")
        LogoutCleaner.clean(context)
        ZangiEngine.getInstance().getCryptManager().deleteMyKeys()

        // Values that survive the profile reset below
        val username = PhoneUtils.getIdentityDisplayName("")
        // The language falls back to "default" when none is stored, and that fallback is written
        // back after the clear.
        val prevLanguage = Engine.getInstance().getProfileService()
            .getString(Constants.languageCodeKey, "default")
        // Captured here for LogoutTask, because the profile clear below would remove it before the
        // background unregister runs; the registration id itself is not restored.
        val prevRegistrationId = Engine.getInstance().getProfileService()
            .getString(PreferenceKeys.REGISTRATION_ID_KEY, "")
        val prevUdid = Engine.getInstance().getProfileService()
            .getString("PHONE_UDID.com.beint.zangi.core.c.b", null)
        val prevMediaSettings =
            Engine.getInstance().getProfileService()
                .getBoolean("AUSTOSAVE_SETTINGS", true)
        // Uses the same key as prevRegistrationId but with a null default, so it is null only when
        // no registration id is stored. It decides further down whether LOCALIZATION_LANGUAGE is
        // set.
        val prevRegistrationStatus = Engine.getInstance().getProfileService()
            .getString(PreferenceKeys.REGISTRATION_ID_KEY, null)
        // When no FONT_SCALE_SIZE is stored, the current system font scale is used and then saved
        // after the clear. For example, a device at 1.15 with nothing stored ends with
        // FONT_SCALE_SIZE = 1.15.
        val defaultFontScale =
            MainApplication.getMainContext().getApplicationContext().getResources().getConfiguration().fontScale
        val fontScaleSize =
            Engine.getInstance().getProfileService().getFloat("FONT_SCALE_SIZE", defaultFontScale)
        // Read before the profile clear and restored after it through setCount.
        val countMissedCall = MissedCallCounter.getCount()
        // Empties the launch bundle; only fromLogin=false is put back into it further down.
        Engine.getInstance().screenService.getLaunchBundle().clear()
        // Must be read before clear(); otherwise the value written back below would always be the
        // default false.
        val needSubscriptionIsEnded =
            Engine.getInstance().getProfileService().getBoolean("SUBSCRIPTION_IS_ENDED", false)
        // Wipes everything stored in the profile, so only the values written in the following
        // lines survive the logout.
        Engine.getInstance().getProfileService().clear()
        Engine.getInstance().getProfileService().setFloat("FONT_SCALE_SIZE", fontScaleSize)
        // The display name captured before the clear is stored as LAST_IDENTITY_USERNAME.
        Engine.getInstance().getProfileService().setString(
            "LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b",
            username,
            true
        )
        MissedCallCounter.setCount(countMissedCall)
        Engine.getInstance().getProfileService().setString(
            Constants.languageCodeKey,
            prevLanguage
        )
        Engine.getInstance().getProfileService().setBoolean(
            "AUSTOSAVE_SETTINGS",
            prevMediaSettings
        )
        Engine.getInstance().getProfileService().setString(
            "PHONE_UDID.com.beint.zangi.core.c.b",
            prevUdid,
            true
        )
        // This runs only if a registration id was stored before the clear. For example, an id that
        // was present gives LOCALIZATION_LANGUAGE = "en", and no id leaves it unset.
        if (prevRegistrationStatus != null) {
            Engine.getInstance().getProfileService()
                .setString("LOCALIZATION_LANGUAGE", "en")
        }
        Logger.error(TAG, "AsyncTaskAsyncTask start")

        // GETTING_STARTED_IS_ENDED is always true after logout, whatever it was before.
        Engine.getInstance().getProfileService().setBoolean(
            "GETTING_STARTED_IS_ENDED",
            true,
            true
        )
        Engine.getInstance().getProfileService().setBoolean(
            "SUBSCRIPTION_IS_ENDED",
            needSubscriptionIsEnded,
            true
        )

        // After this call, isContinue returns false, because the cache, the profile and the
        // signaling handler are all updated here.
        setContinue(false)
        loggedOut = true
        Engine.getInstance().screenService.setRegistrationComplete(false)
        Engine.getInstance().screenService.getLaunchBundle()
            .putBoolean("com.zalrebex.sociosnetwork.fromLogin", false)
        // HomeActivity and the current activity are finished separately. The current-activity
        // reference is then set to null so it no longer points at the finished activity.
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish()
        }
        if (Engine.getInstance().getCurrentActivity() != null) {
            Engine.getInstance().getCurrentActivity().finish()
            Engine.getInstance().setCurrentActivity(null)
        }
        Engine.getInstance().cancelAllNotifications()
        val logoutIntent = Intent(
            MainApplication.getMainContext(),
            MainActivity::class.java
        )
        // CLEAR_TASK together with NEW_TASK removes the existing task and starts MainActivity as
        // the root of a new one. NEW_TASK is also required because the intent is started from the
        // application context, not from an activity.
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        logoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Runs on its own thread, so the unregister and the engine stop can still be in progress
        // while hangUpCall and startActivity run below. The order between those steps is not
        // fixed.
        Thread(LogoutTask(prevRegistrationId)).start()

        // The active call is hung up after the shutdown thread has already been started.
        hangUpCall()
        MainApplication.getMainContext().startActivity(logoutIntent)
    }

    /**
     * Shuts down in the background: it unregisters push with the registration id captured before
     * the profile clear, then stops the engine, then stops the HTTP request service. The
     * unregister goes through HttpRequestService, which is why that service is stopped last.
     */
    private class LogoutTask internal constructor(private val prevRegistrationId: String?) : Runnable {
        override fun run() {
            HttpRequestService.getInstance().unregisterPushNotification(prevRegistrationId, false)
            Engine.getInstance().stopEngine()
            HttpRequestService.getInstance().stop()
        }
    }
}
