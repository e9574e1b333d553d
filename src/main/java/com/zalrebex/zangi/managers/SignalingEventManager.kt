/*
 * Turns the core engine's signaling callbacks into app-side effects: sounds, wake locks, a call
 * foreground service, screen launches, missed-call notifications and UI broadcasts. Invite
 * callbacks are posted to the main handler and go through handleInviteEvent, which resolves an
 * AvSession and then switches on the event type. Most call-ending branches release the session,
 * stop audio, play an end sound, release the power lock and stop the foreground service, along
 * with a ZangiUIEventArgs broadcast through NotificationCenter. Registration callbacks go to the
 * socket service, the contact info view and NotificationCenter, then drive login, logout or
 * connection-failure handling. The foregroundServiceStarted flag pairs startForegroundService with
 * stopForegroundService, so only the first start of each pair sends an intent.
 */
package com.zalrebex.zangi.managers

import android.content.Intent
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.view.WindowManager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api2.BadgeManager
import com.zalrebex.zangi.core.events.CallErrorType
import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.InviteEventType
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.RegistrationStatus
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.events.ZangiUIEventArgs
import com.zalrebex.zangi.core.managers.DeviceManager
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.media.CallMediaUtils
import com.zalrebex.zangi.core.model.recent.RecentEntry
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.contacts.ContactInfoFragmentView
import com.zalrebex.zangi.screens.register.RegistrationActivity
import com.zalrebex.zangi.screens.utils.ImageLoader
import com.zalrebex.zangi.services.call_service_forground.ForegroundService
import com.zalrebex.zangi.utils.AvatarImageLoader
import com.zalrebex.zangi.utils.PushRegistrationHelper
import com.zalrebex.zangi.utils.SubscriptionVerifyTask

/**
 * A Kotlin object, so one instance and its one flag are shared by the whole process.
 */
object SignalingEventManager : ISignalingManager {

    /**
     * Used as the log tag for every Logger call here except the REGISTRATION_NOK log line.
     */
    private val TAG = SignalingEventManager::class.java.canonicalName

    /**
     * True from the moment a start intent is sent to ForegroundService until stopForegroundService
     * runs. A start while true is ignored, and a stop while false does nothing. The calls made in
     * this file reach it from the main handler thread, including the one posted back from the
     * executor in the INCOMING branch.
     */
    private var foregroundServiceStarted =  false

    /**
     * Null args are logged and dropped. Any non-null network change resets the call service,
     * whatever the args contain.
     */
    override fun actionNetworkChangeEventArgs(args: ZangiNetworkChangeEventArgs?) {
        if (args == null) {
            Logger.error(TAG, "Invalid event args")
            return
        }
        Engine.getInstance().resetCallService()
    }

    /**
     * Hops to the main thread so that handleInviteEvent has updated sounds, locks and session
     * state before the recorder's handleInvite runs for the same event.
     */
    override fun actionInviteEvent(args: InviteEventArgs, callGroupId: Int) {
        MainApplication.mainHandler.post(Runnable {
            handleInviteEvent(args)
            Engine.getInstance().recorder.handleInvite()
        })
    }

    /**
     * Builds a RecentEntry from push data for the missed-call notification, choosing its labels
     * from the badge count and a contact lookup. All of it runs on the main handler.
     */
    override fun missedPushNotify(number: String?, email: String?, displayName: String?, isConference: Boolean) {
        MainApplication.mainHandler.post {
            // The badge count is read when the posted block runs, not when the push arrives. Any
            // value above 1 produces an aggregated entry; for example, a count of 3 gives the jid
            // "Missed calls(3)" and no name.
            val missedCount = BadgeManager.badgeCount
            val entry = RecentEntry()
            // isVisible carries the conference flag through to showMissedCallNotification.
            entry.isVisible = isConference
            if (missedCount > 1) {
                entry.jid = "Missed calls($missedCount)"
                entry.number = "+$number"
                entry.email = email
            } else {
                // With a badge count of 0 or 1, a contact matching the number supplies the display
                // name.
                val contact = ZangiEngine.getInstance().connectionService.findContactByNumber(number)
                if (contact != null) {
                    entry.jid = "Missed call"
                    entry.number = "+${number ?: ""}"
                    entry.name = contact.name
                    entry.email = email
                } else {
                    entry.jid = if (isConference) "Missed Conference call" else "Missed call"
                    entry.number = "+${number ?: ""}"
                    // When no contact matches, a conference call shows the bare number as its
                    // name. Otherwise displayName is used, or "+" plus the number if displayName
                    // is empty. For example, number "123" with an empty displayName gives the name
                    // "+123".
                    entry.name = if (isConference) number else if (TextUtils.isEmpty(displayName)) "+${number ?: ""}" else displayName
                    entry.email = email
                }
            }
            Engine.getInstance().showMissedCallNotification(R.drawable.missed_icn_notification, entry)
        }
    }

    /**
     * A null args is dropped without logging, so no listener below is told.
     */
    override fun actionRegistrationEvent(args: RegistrationEventArgs?) {
        if (args == null) {
            return
        }
        // Only the socket service and the contact info view get the event through the main
        // handler. The NotificationCenter post and handleRegistrationEvent below run at once on
        // the calling thread, so they can see the event before these two handlers do.
        MainApplication.mainHandler.post(Runnable {
            Engine.getInstance().socketService.onRegistrationEvent(args)
            // The reference holder may yield null when no contact info view exists, and then only
            // the socket service is told.
            val contactInfoFragmentView = ContactInfoFragmentView.getInstance().get()
            contactInfoFragmentView?.onRegistrationEvent(args)
        })
        NotificationCenter.postNotification(NotificationCenter.NotificationId.REGISTRATION_EVENT, args)
        // This runs before the REGISTRATION_OK block below. For REGISTRATION_NOK, and for
        // HAVE_NOT_SUBSCRIPTION while isContinue is true, it kills the process, so nothing after
        // this line runs in those cases.
        handleRegistrationEvent(args)
        when (args.status) {
            RegistrationStatus.REGISTRATION_OK -> {
                // Called on every REGISTRATION_OK, including while a call session is active.
                Engine.getInstance().startEngine2();
                // connect and push registration are skipped while a call session is active.
                // startEngine2 and the subscription check run either way.
                if(!AvSession.hasActiveSession()) {
                    Engine.getInstance().socketService.connect()
                    PushRegistrationHelper.startPushRegistration(MainApplication.mainContext);
                }
                // The stored profile flag, which defaults to false when it has never been written.
                val isReloadSubscriptionData : Boolean = ZangiEngine.getInstance().profileService.getBoolean("RELOAD_SUBSCRIPTION_DATA", false)
                // Built with the stored reload flag and not kept in any field.
                SubscriptionVerifyTask(isReloadSubscriptionData)
            } else -> {
        }
        }
    }

    /**
     * Any existing call screen is finished first, so the new CallingFragmentActivity starts with
     * this intent's conference error extra rather than reusing an old instance.
     */
    override fun openConferenceCallScreen(error: Int) {
        if (CallingFragmentActivity.getInstance() != null) {
            CallingFragmentActivity.getInstance()?.finish()
        }
        val intent = Intent(MainApplication.mainContext, CallingFragmentActivity::class.java)
        // NEW_TASK is required because the activity is started from the application context, not
        // from an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("conference_call_error_type", error)
        // This goes into the shared launch bundle that the call screen reads, not into the intent.
        // The INCOMING branch puts 0 under the same key.
        Engine.getInstance().screenService.launchBundle.putInt(AppConstants.callScreenAction, 4)
        MainApplication.mainContext.startActivity(intent)
    }

    /**
     * Maps registration statuses to session outcomes; statuses not listed are ignored.
     */
    private fun handleRegistrationEvent(args: RegistrationEventArgs?) {
        when (args?.status) {
            RegistrationStatus.REGISTRATION_OK -> {
                handleLoginSuccess()
            }
            RegistrationStatus.REGISTRATION_NOK -> {
                // This logs SessionManager.loggedOut under its own tag instead of TAG.
                Logger.info("ELI_REG", "!!!!!!!!!!!! firstLogin ===================== " + SessionManager.loggedOut)
                val activity = ZangiEngine.getInstance().foregroundActivity
                // Prefers the foreground activity for logout and falls back to the application
                // context. The !! below throws if both are null.
                val context = activity?:MainApplication.mainContext
                SessionManager.logout(context!!)
                // Killing its own pid ends the process, so the rest of actionRegistrationEvent
                // never runs for this status.
                Process.killProcess(Process.myPid())
            }
            RegistrationStatus.CONNECTION_NOK -> {
                handleConnectionFailed()
            }
            RegistrationStatus.HAVE_NOT_SUBSCRIPTION -> {
                // Does nothing unless SessionManager.isContinue is true. Otherwise it clears the
                // image cache and the avatar cached for the default display name, logs out and
                // kills the process.
                if (!SessionManager.isContinue) {
                    return
                }
                ImageLoader.getCache()?.clearCache()
                val number = PhoneUtils.getDefaultDisplayName()
                if(!TextUtils.isEmpty(number)) {
                    AvatarImageLoader.removeBitmap(number)
                }
                SessionManager.logout(MainApplication.mainContext)
                Process.killProcess(Process.myPid())
            }
            else -> {}
        }
    }

    /**
     * Reacts only while the app is in the foreground and no HomeActivity instance exists.
     * Otherwise the failure is logged and ignored.
     */
    private fun handleConnectionFailed() {
        Logger.warning(TAG, "Connection failed!!!!!" + HomeActivity.getInstance())
        if (SystemServiceManager.isAppInBackground() || HomeActivity.getInstance() != null) {
            return
        }
        // A continuing session opens home only once every registration page has been passed;
        // before that the current screen stays. Without a continuing session the login page of the
        // registration flow is shown.
        if (SessionManager.isContinue) {
            val isPassedAllRegistrationPages =  Engine.getInstance().profileService.getBoolean("isPassedAllRegistrationPages", false)
            if (isPassedAllRegistrationPages){
                Engine.getInstance().screenService.openHomeScreen()
            }
            Logger.debug(TAG, "SHOW HOME CONNECTION FAILED!!!!!")
        } else {
            Engine.getInstance().screenService.showRegistrationScreen(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN)
        }
    }

    /**
     * In the foreground, a first login success sets fromLogin in the launch bundle and marks
     * registration complete, so later successes change nothing. In the background nothing is
     * recorded, so the flag is set on the next success that arrives in the foreground.
     */
    private fun handleLoginSuccess() {
        Logger.info(TAG, "!!!!!loginSuccess")
        if(SystemServiceManager.isAppInBackground()){
            return
        }
        if (!Engine.getInstance().screenService.isRegistrationComplete) {
            Engine.getInstance().screenService.launchBundle.putBoolean("com.zalrebex.sociosnetwork.fromLogin", true)
            Engine.getInstance().screenService.isRegistrationComplete = true
        }
    }

    /**
     * Resolves the AvSession for an invite event and applies the side effects of its type.
     * Call-ending types release the session and stop audio, locks and the foreground service;
     * progress types only update sounds and broadcast to the UI. Runs on the main thread when
     * reached through actionInviteEvent.
     */
    fun handleInviteEvent(args: InviteEventArgs?) {
        if (args == null) {
            Logger.error(TAG, "!!!!!Invalid event args")
            return
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.sessionId)
        var session = AvSession.findSession(args.sessionId)
        // Unknown session id: fall back to the active, then the pending session
        if (session == null) {
            // The fallback is tried only while a pending session id exists. For example, an
            // unknown event id 7 with active id 3 and pending id 5 resolves to session 3, or to
            // session 5 if 3 no longer exists.
            if (AvSession.pendingSessionId != null) {
                if (AvSession.activeSessionId != args.sessionId) {
                    session = AvSession.findSession(AvSession.activeSessionId)
                }
                if (session == null && AvSession.pendingSessionId != args.sessionId) {
                    session = AvSession.findSession(AvSession.pendingSessionId)
                }
            }
        }
        // With no session at all, every audio, lock and service resource is torn down as a
        // precaution. The call_drop sound plays unless the event is VIDEO_ON.
        if (session == null) {
            Logger.info(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL")
            Engine.getInstance().settingsService.stopSounds()
            Engine.getInstance().settingsService.stopRingtone()
            Engine.getInstance().accountService.stop()
            Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
            if (args.eventType !== InviteEventType.VIDEO_ON) {
                Engine.getInstance().settingsService.playEndCallSound()
            }
            Engine.getInstance().settingsService.stopHoldSound()
            Engine.getInstance().settingsService.resetAudio()
            SystemServiceManager.releasePowerLock()
            stopForegroundService()
            return
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session$session")
        val callMedia = args.callMedia
        Logger.info(TAG, "!!!!!Native invite: " + args.eventType)
        when (args.eventType) {
            InviteEventType.OUTGOING, InviteEventType.INPROGRESS -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + session.sessionId)
                // Ringback, the account service, the power lock and the foreground service start
                // only for media calls not yet started, so repeated INPROGRESS events after the
                // call starts change nothing.
                if (CallMediaUtils.isMediaCall(callMedia) && !session.isCallStarted) {
                    Engine.getInstance().settingsService.stopSounds()
                    Engine.getInstance().settingsService.startRingBack()
                    Engine.getInstance().accountService.start()
                    SystemServiceManager.acquirePowerLock()
                    val message = MainApplication.mainContext.getString(R.string.string_call_outgoing)
                    // This has no effect if the foreground service flag is already set.
                    startForegroundService(19833892, R.drawable.call_notification_icon, message ?: "")
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + session.sessionId)
                    broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.OUTGOING,session.phoneNumber, args.eventValue, session.callInfo))
                }
            }
            InviteEventType.CONNECTED -> {
                // An audio-only call without the speaker stops the account service; otherwise only
                // the ringtone is stopped.
                if (!session.isVideoOn && !Engine.getInstance().settingsService.isSpeakerOn) {
                    Engine.getInstance().accountService.stop()
                } else {
                    Engine.getInstance().settingsService.stopRingtone()

                }
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.CONNECTED,session.phoneNumber, args.eventValue, session.callInfo))
                // The stop-then-start pair clears the flag, so the start sends a new intent with
                // the in-call text instead of being ignored.
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    stopForegroundService()
                    var message = MainApplication.mainContext.getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.call_notification_icon, message)
                }
            }
            InviteEventType.INFO -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + session.sessionId)
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.INFO,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.EARLY_MEDIA -> {
                // The same notification swap as CONNECTED, for media calls that receive early
                // media.
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    stopForegroundService()
                    val message = MainApplication.mainContext.getString(R.string.string_incall)
                    startForegroundService(19833898, R.drawable.call_notification_icon, message ?: "")
                }
            }
            InviteEventType.INCOMING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + session.sessionId)
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    Logger.info(TAG, "Native Incoming !!!!!!!!!!$session")
                    // The incoming session becomes the active one before the call screen opens
                    // with callScreenAction 0 in the launch bundle.
                    AvSession.activeSessionId = args.sessionId
                    Engine.getInstance().screenService.launchBundle.putInt(AppConstants.callScreenAction, 0)
                    Engine.getInstance().screenService.openCallScreen()
                    // Locks run on the executor, which then posts the notification and the ringtone
                    // back to the main thread if the session still exists. The INCOMING
                    // broadcast below may therefore reach the UI before the ringtone starts.
                    MainApplication.mainExecutor.submit(Runnable {
                        // The three device checks from DeviceManager get a full wake lock; every
                        // other device gets the power lock. Both last 5000 ms.
                        if (DeviceManager.isXiaomi || DeviceManager.isHuawei || DeviceManager.isAsus) {
                            SystemServiceManager.acquireFullWakeLock(5000)
                        } else {
                            SystemServiceManager.acquirePowerLock((5 * 1000).toLong())
                        }
                        // The incoming text is chosen on the executor thread, from the
                        // video-allowed flag.
                        val message = if (session.isVideoAllowed) MainApplication.mainContext.getString(R.string.string_video_call_incoming) else MainApplication.mainContext.getString(R.string.string_call_incoming)
                        MainApplication.mainHandler.post {
                            // If the session was released while the executor ran, the notification
                            // and ringtone are skipped.
                            if (AvSession.findSession(session.sessionId) == null) return@post
                            startForegroundService(19833892, R.drawable.call_notification_icon, message ?: "")
                            Engine.getInstance().settingsService.stopSounds()
                            Engine.getInstance().settingsService.requestAudioFocus()
                            Engine.getInstance().settingsService.setRingtone(R.raw.rington)
                            Engine.getInstance().settingsService.playRingtone()
                        }
                    })
                    broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.INCOMING,session.phoneNumber, args.eventValue, session.callInfo))
                }
            }
            // Audio has started, so queued sounds and the account service are stopped.
            InviteEventType.AUDIO -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + session.sessionId)
                Engine.getInstance().settingsService.stopSounds()
                Engine.getInstance().accountService.stop()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.AUDIO,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.TERMINATED, InviteEventType.TERMWAIT -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + session.sessionId)
                // The session is released first, before any sound or UI work. Its fields are still
                // read afterwards for the end sound check and the broadcast.
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.stopSounds()
                Engine.getInstance().settingsService.stopRingtone()
                Engine.getInstance().accountService.stop()
                Engine.getInstance().settingsService.stopHoldSound()
                // Fake-call sessions end silently; real ones play hang_up instead of call_drop.
                if (!session.isFakeCallState) {
                    Engine.getInstance().settingsService.setEndCallSound(R.raw.hang_up)
                    Engine.getInstance().settingsService.playEndCallSound()
                }
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.TERMINATED,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.REMOTE_RESUME -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + session.sessionId)
                // The remote side has resumed, so the local hold tone is stopped.
                Engine.getInstance().settingsService.stopHoldSound()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.REMOTE_RESUME,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.REMOTE_HOLD -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + session.sessionId)
                // The hold tone is played only for incoming sessions; outgoing sessions only
                // broadcast the hold.
                if (!session.isOutgoing) {
                    Engine.getInstance().settingsService.setHoldSound(R.raw.hold)
                    Engine.getInstance().settingsService.playHoldSound()
                }
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.REMOTE_HOLD,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.INCOMPLETEADDRESS -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + session.sessionId)
                // The same teardown as TERMINATED, but with the call_drop sound.
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.stopSounds()
                Engine.getInstance().settingsService.stopRingtone()
                Engine.getInstance().accountService.stop()
                Engine.getInstance().settingsService.stopHoldSound()
                if (!session.isFakeCallState) {
                    Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                    Engine.getInstance().settingsService.playEndCallSound()
                }
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.INCOMPLETEADDRESS,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.REQUEST_TIME_OUT -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + session.sessionId)
                // The UI is told before teardown, and teardown happens only for media calls. It
                // also clears FLAG_DISMISS_KEYGUARD on the main activity's window, when one
                // exists.
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.REQUEST_TIME_OUT,session.phoneNumber, args.eventValue, session.callInfo))
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    AvSession.closeAndReleaseSession(session)
                    Engine.getInstance().accountService.stop()
                    Engine.getInstance().settingsService.stopRingtone()
                    Engine.getInstance().settingsService.stopHoldSound()
                    Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                    Engine.getInstance().settingsService.playEndCallSound()
                    Engine.getInstance().settingsService.resetAudio()
                    if (Engine.getInstance().mainActivity != null) {
                        Engine.getInstance().mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
            }
            InviteEventType.UNAVAILABLE -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + session.sessionId)
                // The same broadcast-then-teardown pattern as REQUEST_TIME_OUT.
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.UNAVAILABLE,session.phoneNumber, args.eventValue, session.callInfo))
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    AvSession.closeAndReleaseSession(session)
                    Engine.getInstance().accountService.stop()
                    Engine.getInstance().settingsService.stopRingtone()
                    Engine.getInstance().settingsService.stopHoldSound()
                    Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                    Engine.getInstance().settingsService.playEndCallSound()
                    Engine.getInstance().settingsService.resetAudio()
                    if (Engine.getInstance().mainActivity != null) {
                        Engine.getInstance().mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
            }
            InviteEventType.NOT_FOUND -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + session.sessionId)
                // The same broadcast-then-teardown pattern as REQUEST_TIME_OUT.
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.NOT_FOUND,session.phoneNumber, args.eventValue, session.callInfo))
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    AvSession.closeAndReleaseSession(session)
                    Engine.getInstance().accountService.stop()
                    Engine.getInstance().settingsService.stopRingtone()
                    Engine.getInstance().settingsService.stopHoldSound()
                    Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                    Engine.getInstance().settingsService.playEndCallSound()
                    Engine.getInstance().settingsService.resetAudio()
                    if (Engine.getInstance().mainActivity != null) {
                        Engine.getInstance().mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                    }
                    SystemServiceManager.releasePowerLock()
                    stopForegroundService()
                }
            }
            InviteEventType.RINGING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + session.sessionId)
                // Both log lines are written at once, and no ringtone or ringback is touched here.
                Logger.info(TAG, "!!!!!Ringing start " + System.currentTimeMillis())
                Logger.info(TAG, "!!!!!Ringing stop" + System.currentTimeMillis())
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.RINGING,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.CLOSE_CALL_RESULT -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + session.sessionId)
                // Teardown with call_drop; unlike FAILED, stopSounds is not called.
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.stopRingtone()
                Engine.getInstance().accountService.stop()
                Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                Engine.getInstance().settingsService.playEndCallSound()
                Engine.getInstance().settingsService.stopHoldSound()
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.CLOSE_CALL_RESULT,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.POOR_CONNECTION -> {
                // Prefers an exact session match for the event id and otherwise keeps the fallback
                // session. Only incoming sessions are notified, though the payload uses the phone
                // number and call info of the first resolved session.
                val session1 = AvSession.findSession(args.sessionId) ?: session
                if (!session1.isOutgoing) {
                    broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.POOR_CONNECTION,session.phoneNumber, args.eventValue, session.callInfo))
                }
            }
            InviteEventType.FAILED -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + session.sessionId)
                // A full teardown that includes stopSounds and call_drop, then the FAILED
                // broadcast.
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.stopSounds()
                Engine.getInstance().settingsService.stopRingtone()
                Engine.getInstance().accountService.stop()
                Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                Engine.getInstance().settingsService.playEndCallSound()
                Engine.getInstance().settingsService.stopHoldSound()
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.FAILED,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.CLOSE_ANSWERING -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + session.sessionId)
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.stopRingtone()
                Engine.getInstance().accountService.stop()
                Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                Engine.getInstance().settingsService.playEndCallSound()
                Engine.getInstance().settingsService.stopHoldSound()
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                // The UI event type tells which side was answering: CLOSE_ANSWERING_OUTGOING for
                // outgoing sessions and CLOSE_ANSWERING_INCOMING otherwise.
                if (session.isOutgoing) {
                    broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.CLOSE_ANSWERING_OUTGOING,session.phoneNumber, args.eventValue, session.callInfo))
                } else {
                    broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.CLOSE_ANSWERING_INCOMING,session.phoneNumber, args.eventValue, session.callInfo))
                }
            }
            InviteEventType.LOCAL_RESUME_OK -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + session.sessionId)
                // Resuming the local hold while the remote side still holds brings the hold tone
                // back.
                if (session.isRemoteHeld) {
                    Engine.getInstance().settingsService.setHoldSound(R.raw.hold)
                    Engine.getInstance().settingsService.playHoldSound()
                }
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.LOCAL_RESUME_OK,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.LOCAL_HOLD_OK -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + session.sessionId)
                // The local hold is acknowledged by stopping the hold tone.
                Engine.getInstance().settingsService.stopHoldSound()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.LOCAL_HOLD_OK,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.MEDIA_UPDATED -> {
                // The event is used only when the event id matches a session exactly; a fallback
                // session alone is not enough, and only incoming sessions are notified.
                val session1 = AvSession.findSession(args.sessionId)
                if (session1 != null) {
                    Logger.info(TAG, "MEDIA_UPDATED !!!!!!!!!!$session1")
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + session.sessionId)
                    if (!session1.isOutgoing) {
                        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + session.sessionId)
                        broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.MEDIA_UPDATED,session.phoneNumber, args.eventValue, session.callInfo))
                    }
                }
            }
            InviteEventType.NOCREDIT -> {
                // Call notifications are cancelled before teardown; this branch does not stop the
                // ringtone.
                Engine.getInstance().cancelCallNotifications()
                Engine.getInstance().accountService.stop()
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                Engine.getInstance().settingsService.playEndCallSound()
                Engine.getInstance().settingsService.stopHoldSound()
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.NOCREDIT,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.BUSY -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + session.sessionId)
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.BUSY,session.phoneNumber, args.eventValue, session.callInfo))
                // The session is always released here, but the account service stops and the busy
                // sound replaces the ringtone only for media calls. The power lock and foreground
                // service are released in both cases.
                AvSession.closeAndReleaseSession(session)
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    Engine.getInstance().accountService.stop()
                    Engine.getInstance().settingsService.stopRingtone()
                    Engine.getInstance().settingsService.playBusySound()
                }
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
            }
            InviteEventType.RESULT_CALL -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + session.sessionId)
                // Only forwards the result to the UI; no session or audio state changes.
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.RESULT_CALL,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.NO_AUDIO -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + session.sessionId)
                // A full teardown like FAILED, followed by the NO_AUDIO broadcast.
                AvSession.closeAndReleaseSession(session)
                Engine.getInstance().settingsService.stopSounds()
                Engine.getInstance().settingsService.stopRingtone()
                Engine.getInstance().accountService.stop()
                Engine.getInstance().settingsService.setEndCallSound(R.raw.call_drop)
                Engine.getInstance().settingsService.playEndCallSound()
                Engine.getInstance().settingsService.stopHoldSound()
                Engine.getInstance().settingsService.resetAudio()
                SystemServiceManager.releasePowerLock()
                stopForegroundService()
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.NO_AUDIO,session.phoneNumber, args.eventValue, session.callInfo))
            }
            InviteEventType.VIDEO_ON -> {
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.eventValue)
                // Only forwards the event value to the UI, with no audio change.
                broadcastUIEvent(ZangiUIEventArgs(args.sessionId, CallErrorType.VIDEO_ON,session.phoneNumber, args.eventValue, session.callInfo))
            } else -> {}
        }
    }

    /**
     * Wraps the args in an Intent under EXTRA_KEY and posts it as ACTION_UI_EVENT, which is how
     * the call screens in this flow receive every invite outcome.
     */
    private fun broadcastUIEvent(args: ZangiUIEventArgs) {
        val intent = Intent()
        intent.putExtra(ZangiUIEventArgs.EXTRA_KEY, args)
        NotificationCenter.postNotification(NotificationCenter.NotificationId.ACTION_UI_EVENT, intent)
    }

    /**
     * Only the first call after a stop sends an intent, so the id, icon and text of later calls
     * are ignored until stopForegroundService resets the flag. Callers that need new text call
     * stop first, as CONNECTED and EARLY_MEDIA do.
     */
    fun startForegroundService(notificationId : Int, drawableId: Int, notificationText : String){
        if (!foregroundServiceStarted) {
            Logger.info(TAG, "startOnForegroundService OK")
            foregroundServiceStarted = true
            // The extra keys carry a STOPFOREGROUND prefix even on this start intent, and they
            // must stay as they are for ForegroundService to read them.
            val serviceIntent = Intent(MainApplication.mainContext!!, ForegroundService::class.java)
            serviceIntent.action = "STARTFOREGROUND_ACTION"
            serviceIntent.putExtra("STOPFOREGROUND_NOTIFICATION_ID", notificationId)
            serviceIntent.putExtra("STOPFOREGROUND_DRAWABLE_ID", drawableId)
            serviceIntent.putExtra("STOPFOREGROUND_NOTIFICATION_TEXT", notificationText)
            MainApplication.mainContext!!.startService(serviceIntent)
        }
    }

    /**
     * Sends no intent to ForegroundService itself. It resets the flag, cancels the call
     * notification ids and may post CALL_FORGROUND_NOTIFICATION for an observer.
     */
    fun stopForegroundService(){
        if (foregroundServiceStarted) {
            Logger.info(TAG, "stopOnForegroundService OK")
            foregroundServiceStarted = false
            Engine.getInstance().cancelCallNotificationIds()
                // The observer is told when no call session is active, and on API 29 and above
                // even while one is active.
                if (!AvSession.hasActiveSession() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    NotificationCenter.postNotification(NotificationCenter.NotificationId.CALL_FORGROUND_NOTIFICATION, null)
                }
        }
    }

}
