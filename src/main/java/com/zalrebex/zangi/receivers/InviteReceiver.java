/*
 * Turns call events from the native layer into sound, power-lock, foreground-service and UI side
 * effects. onReceive hands each broadcast to handleInviteEvent, which reads the InviteEventArgs,
 * looks up the AvSession by its id and switches on the event type. Most branches change the
 * ringtone, ringback, hold and end-call sounds through NotificationHelper, take or release the
 * power lock, and then call broadcastUIEvent. The onForegroundMode flag is shared by
 * startOnForegroundService and stopOnForegroundService, so the owning NativeService never enters
 * or leaves foreground twice in a row, and call-ending branches can stop it without checking
 * first.
 */
package com.zalrebex.zangi.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.events.CallErrorType;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.InviteEventArgs;
import com.zalrebex.zangi.core.events.ZangiUIEventArgs;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.media.CallMediaUtils;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.NotificationCenter.NotificationId;

/**
 * Built around one NativeService instance, so call state changes can move that service into or out
 * of foreground. Apart from that service and the foreground flag, the receiver keeps no state
 * between events.
 */
public class InviteReceiver extends BroadcastReceiver {

    private static final String TAG = InviteReceiver.class.getCanonicalName();
    /**
     * Service whose startForeground and stopForeground calls this receiver drives; it is set once,
     * in the constructor.
     */
    private NativeService mNativeServiceInstance;

    public InviteReceiver(NativeService self) {
        mNativeServiceInstance = self;
    }

    /**
     * Set by startOnForegroundService and cleared by stopOnForegroundService, and both methods
     * check it first. A second start with another notification id is ignored unless a stop comes
     * in between, which is why EARLY_MEDIA and CONNECTED stop before they start.
     */
    private boolean onForegroundMode = false;

    /**
     * Wraps the UI event in an Intent under EXTRA_UI_EVENT and sends that same Intent two ways:
     * inside the process through NotificationCenter under ACTION_UI_EVENT, and as a sticky
     * broadcast on the application's main context.
     */
    private void broadcastUIEvent(ZangiUIEventArgs args) {
        Intent intent = new Intent();
        intent.putExtra(ZangiUIEventArgs.EXTRA_UI_EVENT, args);
        NotificationCenter.INSTANCE.postNotification(NotificationId.ACTION_UI_EVENT, intent);
        MainApplication.Companion.getMainContext().sendStickyBroadcast(intent);
    }

    /**
     * Expects InviteEventArgs in the Intent under EventArgs.EXTRA_ARGS. Each call-ending branch
     * closes the session, stops sounds, releases the power lock and leaves foreground before it
     * broadcasts, so local teardown is done by the time the UI event is posted.
     */
    public void handleInviteEvent(Intent intent, Context context) {
        // Without args there is no session id to act on, so the event is logged and dropped with
        // no side effects.
        InviteEventArgs args = intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        if (args == null) {
            Logger.error(TAG, "!!!!!Invalid event args");
            return;
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = " + args.getSessionId() );
        AvSession avSession = AvSession.findSession(args.getSessionId());
        // An event for an unknown session id is handled as a dropped call. Every call sound and
        // the alert stop, the drop sound plays, audio is reset, the power lock is released and
        // foreground mode ends. No UI event is sent, because there is no session to fill it from.
        if (avSession == null) {
            Logger.info(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
            NotificationHelper.getInstance().getSoundManager().stopSounds();
            NotificationHelper.getInstance().getSoundManager().stopRingtone();
            NotificationHelper.getInstance().getCallAlertManager().stop();
            NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
            NotificationHelper.getInstance().getSoundManager().playEndCallSound();
            NotificationHelper.getInstance().getSoundManager().stopHoldSound();
            NotificationHelper.getInstance().getSoundManager().resetAudio();
            SystemServiceManager.INSTANCE.releasePowerLock();
            stopOnForegroundService(context);
            return;
        }
        Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session" + avSession);

        // Media type of the event. Branches that test it with CallMediaUtils.isMediaCall do their
        // sound and foreground work only for media calls.
        CallMediaUtils callMedia = args.getMediaType();
        Logger.error(TAG, "!!!!!Native invite: " + args.getEventType());
        // Every broadcasting branch builds ZangiUIEventArgs from the event's session id and
        // message, plus the session's phone number and call info. Ending branches read these after
        // closeAndReleaseSession, so they rely on those fields staying readable on a released
        // session.
        switch (args.getEventType()) {
            // Informational events are passed to the UI with no sound, lock or foreground change.
            case INFO:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = " + avSession.getSessionId());
                CallMediaUtils.isMediaCall(callMedia);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.INFO, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Ringing is passed to the UI with no sound or service change; the two log lines
            // around the media check mark its start and stop times.
            case RINGING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = " + avSession.getSessionId());
                Logger.info(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
                CallMediaUtils.isMediaCall(callMedia);
                Logger.info(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.RINGING, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // The session is closed first. For a media call, the alert and ringtone stop before
            // the busy tone plays. The power lock and foreground mode are released whatever the
            // media type.
            case BUSY:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = " + avSession.getSessionId());
                AvSession.closeAndReleaseSession(avSession);
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    NotificationHelper.getInstance().getCallAlertManager().stop();
                    NotificationHelper.getInstance().getSoundManager().stopRingtone();
                    NotificationHelper.getInstance().getSoundManager().playBusySound();
                }
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.BUSY, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // The remote side put the call on hold. The hold sound plays only for incoming
            // sessions, that is, when isOutgoing is false.
            case REMOTE_HOLD:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = " + avSession.getSessionId());
                if (!avSession.isOutgoing()) {
                    NotificationHelper.getInstance().getSoundManager().setHoldSound(R.raw.hold);
                    NotificationHelper.getInstance().getSoundManager().playHoldSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.REMOTE_HOLD, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // The remote side resumed, so the hold sound stops.
            case REMOTE_RESUME:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = " + avSession.getSessionId());
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.REMOTE_RESUME, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Local hold is confirmed; any hold sound still playing is stopped.
            case LOCAL_HOLD_OK:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = " + avSession.getSessionId());
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.LOCAL_HOLD_OK, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Local resume is confirmed. If the remote side still holds the call, the hold sound
            // starts again.
            case LOCAL_RESUME_OK:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = " + avSession.getSessionId());
                if (avSession.isRemoteHeld()) {
                    NotificationHelper.getInstance().getSoundManager().setHoldSound(R.raw.hold);
                    NotificationHelper.getInstance().getSoundManager().playHoldSound();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.LOCAL_RESUME_OK, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // OUTGOING and INPROGRESS share this path. Ringback, the call alert, the power lock
            // and the outgoing foreground notification start only for a media call whose
            // isCallStarted is still false. In any other case nothing happens, not even the UI
            // broadcast, so progress events after the call has started have no effect.
            case OUTGOING:
            case INPROGRESS:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = " + avSession.getSessionId());
                if (CallMediaUtils.isMediaCall(callMedia) && !avSession.isCallStarted()) {
                    NotificationHelper.getInstance().getSoundManager().stopSounds();
                    NotificationHelper.getInstance().getSoundManager().startRingBack();
                    NotificationHelper.getInstance().getCallAlertManager().start();
                    SystemServiceManager.INSTANCE.acquirePowerLock();
                    // Does nothing if the service is already in foreground from an earlier event.
                    startOnForegroundService(context, 19833892, NotificationHelper.getInstance().buildCallNotification(R.drawable.call_notification_icon, context.getString(R.string.string_call_outgoing)));
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = " + avSession.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.OUTGOING, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                }
                break;
            // Incoming media call. The session becomes the active one and the notification text
            // follows isVideoAllowed. The call screen action setting is set to 0, and other sounds
            // stop before audio focus is requested and the ringtone plays. The power lock is held
            // until an ending branch releases it.
            case INCOMING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = " + avSession.getSessionId());
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    Logger.info(TAG, "Native Incoming !!!!!!!!!!" + avSession);
                    if (avSession != null) {
                        // activeSessionId is static, so the latest incoming media call replaces
                        // any earlier value.
                        AvSession.activeSessionId = args.getSessionId();
                        String incomingText = avSession.isVideoAllowed() ? context.getString(R.string.string_video_call_incoming) : context.getString(R.string.string_call_incoming);
                        startOnForegroundService(context, 19833892, NotificationHelper.getInstance().buildCallNotification(R.drawable.call_notification_icon, incomingText));
                        NotificationHelper.getInstance().getSettingsManager().setInt(AppConstants.callScreenAction, 0, true);
                        NotificationHelper.getInstance().getSoundManager().stopSounds();
                        NotificationHelper.getInstance().getSoundManager().requestAudioFocus();
                        NotificationHelper.getInstance().getSoundManager().setRingtone(R.raw.rington);
                        NotificationHelper.getInstance().getSoundManager().playRingtone();
                        SystemServiceManager.INSTANCE.acquirePowerLock();
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.INCOMING, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                    }
                }
                break;
            // Failure ends the call whatever the media type. NOT_FOUND, UNAVAILABLE and
            // REQUEST_TIME_OUT, by contrast, clean up only for media calls.
            case FAILED:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = " + avSession.getSessionId());
                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().stopSounds();
                NotificationHelper.getInstance().getSoundManager().stopRingtone();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.FAILED, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Cleanup runs only for a media call, but the UI event is sent either way. When there
            // is a current activity, clearing FLAG_DISMISS_KEYGUARD on its window lets the
            // keyguard come back once the call has ended.
            case NOT_FOUND:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = " + avSession.getSessionId());

                if (CallMediaUtils.isMediaCall(callMedia)) {

                    AvSession.closeAndReleaseSession(avSession);
                    NotificationHelper.getInstance().getCallAlertManager().stop();
                    NotificationHelper.getInstance().getSoundManager().stopRingtone();
                    NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                    NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                    NotificationHelper.getInstance().getSoundManager().resetAudio();

                    if (NotificationHelper.getInstance().getCurrentActivity() != null) {
                        NotificationHelper.getInstance().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    }
                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.NOT_FOUND, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Same cleanup as NOT_FOUND, media calls only, then the UNAVAILABLE UI event.
            case UNAVAILABLE:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = " + avSession.getSessionId());

                if (CallMediaUtils.isMediaCall(callMedia)) {

                    AvSession.closeAndReleaseSession(avSession);
                    NotificationHelper.getInstance().getCallAlertManager().stop();
                    NotificationHelper.getInstance().getSoundManager().stopRingtone();
                    NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                    NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                    NotificationHelper.getInstance().getSoundManager().resetAudio();

                    if (NotificationHelper.getInstance().getCurrentActivity() != null)
                        NotificationHelper.getInstance().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.UNAVAILABLE, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Same cleanup as NOT_FOUND, media calls only, then the REQUEST_TIME_OUT UI event.
            case REQUEST_TIME_OUT:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = " + avSession.getSessionId());
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    AvSession.closeAndReleaseSession(avSession);
                    NotificationHelper.getInstance().getCallAlertManager().stop();
                    NotificationHelper.getInstance().getSoundManager().stopRingtone();
                    NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                    NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                    NotificationHelper.getInstance().getSoundManager().resetAudio();
                    if (NotificationHelper.getInstance().getCurrentActivity() != null)
                        NotificationHelper.getInstance().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    SystemServiceManager.INSTANCE.releasePowerLock();
                    stopOnForegroundService(context);
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.REQUEST_TIME_OUT, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Same steps as TERMINATED, but with the drop sound. Only the end-call sound is
            // skipped when the session is in fake call state; every other cleanup step still runs.
            case INCOMPLETEADDRESS:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = " + avSession.getSessionId());
                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().stopSounds();
                NotificationHelper.getInstance().getSoundManager().stopRingtone();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                if (avSession != null && !avSession.isFakeCallState()) {
                    NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                    NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                }
                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.INCOMPLETEADDRESS, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // The call notifications are cancelled before the session is closed. Unlike FAILED,
            // this branch does not call stopSounds or stopRingtone; it stops the alert and the
            // hold sound and resets audio.
            case NOCREDIT:
                NotificationHelper.getInstance().cancelCallNotifications();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.NOCREDIT, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // TERMWAIT and TERMINATED share this path, and both report TERMINATED to the UI. A
            // normal end plays the hang-up sound instead of the drop sound, and skips it for a
            // fake call state.
            case TERMWAIT:
            case TERMINATED:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = " + avSession.getSessionId());

                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().stopSounds();
                NotificationHelper.getInstance().getSoundManager().stopRingtone();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();

                if (avSession != null && !avSession.isFakeCallState()) {
                    NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.hang_up);
                    NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                }

                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.TERMINATED, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Same teardown as CLOSE_ANSWERING, with one UI event whatever the call direction.
            case CLOSE_CALL_RESULT:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = " + avSession.getSessionId());
                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().stopRingtone();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                if (avSession != null) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.CLOSE_CALL_RESULT, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                }
                break;
            // The UI event type depends on direction: CLOSE_ANSWERING_OUTGOING for outgoing
            // sessions and CLOSE_ANSWERING_INCOMING otherwise.
            case CLOSE_ANSWERING:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = " + avSession.getSessionId());
                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().stopRingtone();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                if (avSession != null) {
                    if (avSession.isOutgoing()) {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.CLOSE_ANSWERING_OUTGOING, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                    } else {
                        broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.CLOSE_ANSWERING_INCOMING, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                    }
                }
                break;
            // A poor connection is reported to the UI only for incoming sessions. The direction
            // comes from a second lookup of the session by id.
            case POOR_CONNECTION:
                if (!AvSession.findSession(args.getSessionId()).isOutgoing()) {
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.POOR_CONNECTION, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                }
                break;
            // A video state change is passed to the UI with its message and no local sound or
            // service work.
            case VIDEO_ON:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getMessage());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.VIDEO_ON, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Audio state is passed to the UI with no local changes.
            case AUDIO:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = " + avSession.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.AUDIO, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Loss of audio is handled as a call end with the drop sound, using the same steps as
            // FAILED.
            case NO_AUDIO:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = " + avSession.getSessionId());
                AvSession.closeAndReleaseSession(avSession);
                NotificationHelper.getInstance().getSoundManager().stopSounds();
                NotificationHelper.getInstance().getSoundManager().stopRingtone();
                NotificationHelper.getInstance().getCallAlertManager().stop();
                NotificationHelper.getInstance().getSoundManager().setEndCallSound(R.raw.call_drop);
                NotificationHelper.getInstance().getSoundManager().playEndCallSound();
                NotificationHelper.getInstance().getSoundManager().stopHoldSound();
                NotificationHelper.getInstance().getSoundManager().resetAudio();
                SystemServiceManager.INSTANCE.releasePowerLock();
                stopOnForegroundService(context);
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.NO_AUDIO, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // Early media swaps the foreground notification for the in-call one. Because
            // startOnForegroundService ignores calls while the flag is set, the stop that comes
            // first is what lets the new id and text take effect.
            case EARLY_MEDIA:
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    stopOnForegroundService(context);
                    startOnForegroundService(context, 19833898, NotificationHelper.getInstance().buildCallNotification(R.drawable.call_notification_icon, context.getString(R.string.string_incall)));
                }
                break;
            case RESULT_CALL:
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = " + avSession.getSessionId());
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.RESULT_CALL, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                break;
            // On connect, a call that was neither an incoming pending call nor answered only has
            // its alert stopped; any other call has its ringtone stopped. The UI is told first,
            // and then, for media calls, the foreground notification is swapped to the in-call
            // one, as for EARLY_MEDIA.
            case CONNECTED:
                if (!avSession.isIncomingPending() && !avSession.isAnswered()) {
                    NotificationHelper.getInstance().getCallAlertManager().stop();
                } else {
                    NotificationHelper.getInstance().getSoundManager().stopRingtone();
                }
                broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.CONNECTED, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                if (CallMediaUtils.isMediaCall(callMedia)) {
                    stopOnForegroundService(context);
                    startOnForegroundService(context, 19833898, NotificationHelper.getInstance().buildCallNotification(R.drawable.call_notification_icon, context.getString(R.string.string_incall)));
                }
                break;
            // Media updates reach the UI only for incoming sessions. The session is fetched again
            // as a CallSession to read isOutgoing.
            case MEDIA_UPDATED:
                CallSession callSession = AvSession.findSession(args.getSessionId());
                Logger.info(TAG, "MEDIA_UPDATED !!!!!!!!!!" + callSession);
                Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = " + avSession.getSessionId());
                if (!callSession.isOutgoing()) {
                    Logger.info(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = " + avSession.getSessionId());
                    broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(), CallErrorType.MEDIA_UPDATED, avSession.getPhoneNumber(), args.getMessage(), avSession.getCallInfo()));
                }
                break;
            // Event types without a case are ignored.
            default:
                break;
        }
    }

    /**
     * All the work for each broadcast is done inline, through handleInviteEvent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "!!!!!Handle Invite");
        handleInviteEvent(intent, context);
    }

    /**
     * Moves the owning service into foreground with the given id and notification, but only when
     * it is not already there. The flag is set before startForeground is called.
     */
    public void startOnForegroundService(Context context, int id, Notification notification) {
        if (!onForegroundMode) {
            Logger.info(TAG, "startOnForegroundService OK");
            onForegroundMode = true;
            this.mNativeServiceInstance.startForeground(id, notification);
        }
    }

    /**
     * Takes the service out of foreground and removes its notification with stopForeground(true),
     * but only when the flag says it is in foreground. This lets ending branches call it even if
     * no start ever happened.
     */
    public void stopOnForegroundService(Context context) {
        if (onForegroundMode) {
            Logger.info(TAG, "stopOnForegroundService OK");
            onForegroundMode = false;
            this.mNativeServiceInstance.stopForeground(true);
        }
    }
}
