/*
 * Controls call audio on Android by keeping its own route flags for bluetooth SCO, the headset
 * path and the speaker, applying them through AudioManager and announcing each change through
 * RouteListenerRegistry. Bluetooth and wired-headset events come in through listener callbacks
 * registered in start() and removed in stop(). GSM call state comes in through a
 * PhoneStateListener on a dedicated looper thread. When a GSM call rings, the current route is
 * copied into the ringing* flags and restored by resumeAfterGsmCall once the phone is idle. It
 * also plays the ringtone, a one-shot sound, a looping sound and a busy tone; their URIs come from
 * setVolume, setFrameRate and setBitrate.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.api2.CallManager;
import com.zalrebex.zangi.core.media.events.BluetoothController;
import com.zalrebex.zangi.core.media.events.BluetoothHeadsetManager;
import com.zalrebex.zangi.core.media.events.BluetoothStateListener;
import com.zalrebex.zangi.core.media.events.HeadsetController;
import com.zalrebex.zangi.core.media.events.HeadsetPlugListener;
import com.zalrebex.zangi.core.media.events.RouteListenerRegistry;
import com.zalrebex.zangi.core.media.events.WiredHeadsetManager;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.core.utils.ItemPredicate;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.PreferencesHelper;
import com.zalrebex.zangi.core.utils.SafeTimer;

import com.zalrebex.sociosnetwork.R;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Receives SCO link callbacks (onAudioConnected/onAudioDisconnected), device callbacks
 * (onDeviceConnected/onDeviceDisconnected), plug callbacks and audio focus changes, and serves the
 * CallManager calls that drive routing and sounds.
 */
public class CallAudioManager implements CallManager, BluetoothStateListener, HeadsetPlugListener, AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = CallAudioManager.class.getCanonicalName();

    private BluetoothHeadsetManager bluetoothScoManager;
    private WiredHeadsetManager headsetManager;
    private RouteListenerRegistry audioRouteController;
    private AudioManager audioManager;
    /**
     * Set by onDeviceConnected and cleared by onDeviceDisconnected. When true, routing waits for
     * SCO through the retry timer instead of choosing a route directly.
     */
    private boolean headsetConnected;
    /**
     * True between onAudioConnected and onAudioDisconnected; SCO is switched off in
     * stopBluetoothSco and resumeAfterGsmCall only while this is set.
     */
    private boolean bluetoothAudioConnected;
    /**
     * Written by onAudioFocusChange, where only AUDIOFOCUS_GAIN makes it true; read in finalize.
     */
    protected boolean audioFocusGranted;
    /**
     * While true, startVideo, destroy and release change nothing, so the route stays frozen during
     * a GSM call. It is also written directly by setSpeaker and reported by isVideoEnabled.
     */
    private boolean inGsmCall;
    /**
     * Records that a GSM call rang or went offhook while routing was active. An offhook seen after
     * it makes inGsmCall true, and an idle state that resumes routing clears it.
     */
    private boolean wasRinging;
    private MediaPlayer ringtonePlayer;

    private MediaPlayer endCallPlayer;
    private MediaPlayer endCallLoopPlayer;

    /**
     * Starts true, is set true by rejectCall and false by pauseCall; isMuted returns it.
     */
    private boolean ringingActive = true;
    /**
     * Set at the end of onAudioConnected and cleared by resumeAfterGsmCall. While it is set, an
     * SCO connect during a restore does not pick bluetooth even if the snapshot was bluetooth.
     */
    private boolean gsmResumePending = false;
    /**
     * True while a route restore after a GSM call is in progress. It makes onAudioConnected and
     * the timer's onFinish consult the ringing* snapshot instead of the plain route logic.
     */
    private boolean ringingState = false;
    /**
     * startVideo, destroy and release each set exactly one of these three flags and clear the
     * other two.
     */
    private boolean bluetoothRouted = false;
    private boolean headsetRouted = false;
    private boolean speakerRouted = false;
    /**
     * Snapshot of the three route flags taken when a GSM call starts ringing, used to restore the
     * same route afterwards.
     */
    private boolean ringingBluetoothRouted = false;
    private boolean ringingHeadsetRouted = false;
    private boolean ringingSpeakerRouted = false;
    private boolean endCallLoopActive = false;

    /**
     * Created lazily by getHeadsetConnectTimer and then reused for every SCO retry.
     */
    private CountDownTimer headsetConnectTimer = null;
    /**
     * True from scheduleHeadsetConnect until the timer finishes. Every cancel site clears it
     * before cancelling, so a cancelled retry is never treated as still pending.
     */
    private boolean headsetConnectPending;

    private Uri ringtoneUri;
    private Uri inCallRingtoneUri;
    private Uri endCallSoundUri;
    private Uri endCallLoopUri;
    /**
     * True from startAudioRouting until stopVideo, or until hangUp releases a busy tone. Most
     * callbacks check it before touching the route.
     */
    private boolean audioRouteActive;

    private ToneGenerator busyToneGenerator;
    private SafeTimer busyToneTimer;
    private TelephonyManager telephonyManager;
    private Vibrator vibrator;
    /**
     * Captured in onAudioConnected just before switching to bluetooth, and restored by
     * stopBluetoothSco. Until first captured it holds 0, which is AudioManager.MODE_NORMAL.
     */
    private int previousAudioMode;

    /**
     * The instance is created lazily in getInstance, not when this class loads.
     */
    private static class InstanceHolder {
        private static CallAudioManager instance;
    }

    /**
     * Runs once, 4 s after acceptCall. hangUp runs first so that audioRouteActive is already false
     * when stopEndCallSoundIfIdle checks it, which lets SCO be dropped if a headset device is
     * connected.
     */
    private TimerTask createBusyToneTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.info(TAG, "busyToneTimer run");
                hangUp();
                stopEndCallSoundIfIdle();
            }
        };
    }

    /**
     * Routing is only resumed if it is still active. resumeAfterGsmCall then blocks this
     * phone-state thread for up to 5 s before restoring the route.
     */
    private void onCallStateIdle() {
        Logger.info(CallAudioManager.TAG, "TelephonyManager.CALL_STATE_IDLE");
        inGsmCall = false;
        if (audioRouteActive) {
            resumeAfterGsmCall();
            wasRinging = false;
        }
    }

    /**
     * With routing inactive, any offhook simply marks a GSM call. With routing active, inGsmCall
     * becomes true only if the GSM call rang first. The first non-terminated app session is held
     * if it is an incoming call already in progress and the GSM call rang; a session not yet in
     * call is hung up.
     */
    private void onCallStateOffhook() {
        Logger.info(CallAudioManager.TAG, "TelephonyManager.CALL_STATE_OFFHOOK");
        if (!audioRouteActive) {
            inGsmCall = true;
        } else {
            if (wasRinging) {
                inGsmCall = true;
            } else {
                inGsmCall = false;
            }
            ringingState = false;

            // Drops any pending SCO retry, so its onFinish cannot reroute audio during the GSM
            // call.
            if (headsetConnectPending) {
                headsetConnectPending = false;
                getHeadsetConnectTimer().cancel();
            }

            AvSession mAVSession = AvSession.findSessionBy(new ItemPredicate<AvSession>() {
                @Override
                public boolean apply(AvSession item) {
                    if (item != null && item.isNotTerminated()) {
                        return true;
                    }
                    return false;
                }
            });
            if (mAVSession != null) {
                Logger.info(CallAudioManager.TAG, "CALL_STATE_OFFHOOK -> mAVSession == null");
                if (mAVSession.getState() == CallSession.CallState.IN_CALL) {

                    Logger.info(CallAudioManager.TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() == ZangiInviteSession.InviteState.IN_CALL");
                    if (!mAVSession.isOutgoing() && wasRinging) {
                        Logger.info(CallAudioManager.TAG, "CALL_STATE_OFFHOOK -> !mAVSession.isOutgoing() && mWasRinging");
                        mAVSession.holdCall();
                    }
                } else {
                    Logger.info(CallAudioManager.TAG, "CALL_STATE_OFFHOOK -> mAVSession.getState() != ZangiInviteSession.InviteState.IN_CALL");
                    mAVSession.hangUp();
                }
            }

            // A later offhook while routing stays active will now see wasRinging and set inGsmCall
            // to true.
            wasRinging = true;
        }
    }

    /**
     * Snapshots the current route, then turns off the speaker and drops SCO so that the GSM ring
     * uses the default path. Does nothing if routing is inactive.
     */
    private void onCallStateRinging() {
        if (audioRouteActive) {
            Logger.info(CallAudioManager.TAG, "TelephonyManager.CALL_STATE_RINGING");
            ringingState = true;
            ringingBluetoothRouted = this.bluetoothRouted;
            ringingSpeakerRouted = this.speakerRouted;
            ringingHeadsetRouted = this.headsetRouted;
            audioManager.setSpeakerphoneOn(false);
            if (bluetoothAudioConnected) {
                stopBluetoothSco();
                Logger.info(CallAudioManager.TAG, "Stop Bluetooth SCO");
            }
            wasRinging = true;
        }
    }

    /**
     * Builds the bundled in-call ringtone URI once; rejectCall uses it when the phone is not idle.
     */
    private Uri getInCallRingtoneUri() {
        if (inCallRingtoneUri == null) {
            inCallRingtoneUri = Uri.parse("android.resource://" + "com.zalrebex.zangi" + "/" + R.raw.in_call_ringtone);
        }

        return inCallRingtoneUri;
    }

    /**
     * Double-checked locking: only the first caller that finds no instance creates one, inside the
     * class lock.
     */
    public static CallAudioManager getInstance() {
        if (InstanceHolder.instance == null) {
            synchronized (CallAudioManager.class) {
                if (InstanceHolder.instance == null) {
                    InstanceHolder.instance = new CallAudioManager();
                }
            }
        }

        return InstanceHolder.instance;
    }

    /**
     * Each construction starts its own phone-state thread, so getInstance is the path that yields
     * a single listener.
     */
    public CallAudioManager() {

        bluetoothScoManager = new BluetoothHeadsetManager(MainApplication.Companion.getContext());
        headsetManager = new WiredHeadsetManager(MainApplication.Companion.getContext());
        audioRouteController = new RouteListenerRegistry();
        audioManager = SystemServiceManager.INSTANCE.getAudioManager();
        telephonyManager = (TelephonyManager) MainApplication.Companion.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The listener needs a looper of its own, so it runs on a dedicated thread
        new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                telephonyManager.listen(createPhoneStateListener(), PhoneStateListener.LISTEN_CALL_STATE);
                // loop() blocks for the thread's lifetime, delivering call-state callbacks here,
                // so those handlers and their waits run off the main thread.
                Looper.loop();
            }
        }).start();
        vibrator = (Vibrator) MainApplication.Companion.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private PhoneStateListener createPhoneStateListener() {
        return new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Any other state value falls through without action.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE :
                        onCallStateIdle();
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        onCallStateOffhook();
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        onCallStateRinging();
                        break;
                }
            }
        };
    }

    /**
     * A 10 s countdown with 1 s ticks; every tick asks AudioManager to start SCO again.
     * onAudioConnected cancels it on success. If it runs out, the route falls back to speaker when
     * the ringing snapshot was speaker, and otherwise to the destroy path.
     */
    private CountDownTimer getHeadsetConnectTimer() {
        if (headsetConnectTimer == null) {
            headsetConnectTimer = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                    Logger.info(CallAudioManager.TAG, "onTick");
                    audioManager.startBluetoothSco();
                }

                public void onFinish() {
                    headsetConnectPending = false;
                    if (ringingState) {
                        if (ringingSpeakerRouted) {
                            release();
                        } else {
                            destroy();
                        }
                        ringingState = false;
                    } else {
                        destroy();
                    }
                    Logger.info(CallAudioManager.TAG, "onFinish fail to connect to headset audio");
                }
            };
        }

        return headsetConnectTimer;
    }

    /**
     * The wait lasts at most 5 s and releases the monitor while waiting. Speaker and SCO routing
     * are then turned off and ringingState is raised, so the restore goes through onAudioConnected
     * or the timer. Example: snapshot is speaker and no headset device is connected, so release is
     * posted to the main thread and ringingState drops to false.
     */
    private void resumeAfterGsmCall() {
        Logger.info(CallAudioManager.TAG, "resumeAfterGSMCall");

        if (audioRouteActive) {
            synchronized (this) {
                try {
                    wait(5000);
                } catch (Exception e) {
                }
            }
        }

        audioManager.setSpeakerphoneOn(false);
        if (bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
        }

        Logger.info(CallAudioManager.TAG, "Temporary start headset");
        ringingState = true;
        gsmResumePending = false;
        // With a headset device still connected, SCO is retried and the snapshot is applied when
        // it connects or when the timer ends.
        if (headsetConnected && audioRouteActive) {
            scheduleHeadsetConnect();
        } else {
            if (ringingSpeakerRouted) {
                MainApplication.Companion.getMainHandler().post(new Runnable() {
                    public void run() {
                        release();
                        ringingState = false;
                    }
                });
            } else if (ringingHeadsetRouted) {
                destroy();
                ringingState = false;
            } else {
                ringingState = false;
                destroy();
            }
        }
    }

    /**
     * Shared by stopCall and switchCamera. It marks routing active and requests music-stream
     * focus; a result of 1 (AUDIOFOCUS_REQUEST_GRANTED) is only logged. It clears any busy-tone
     * timer and SCO retry, then picks the first route: bluetooth if SCO audio is already up, an
     * SCO retry if a headset device is connected, otherwise the destroy path.
     */
    private void startAudioRouting() {
        audioRouteActive = true;
        int result = audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }

        }, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        if (result == 1) {
            Logger.info(TAG, "AUDIO FOCUS REQUEST GRANTED");
        }

        if (busyToneTimer != null) {
            busyToneTimer.cancel();
            busyToneTimer = null;
        }
        if (headsetConnectPending) {
            headsetConnectPending = false;
            getHeadsetConnectTimer().cancel();
        }

        if (bluetoothAudioConnected) {
            startVideo();
        } else if (headsetConnected) {
            scheduleHeadsetConnect();
        } else {
            destroy();
        }
    }

    /**
     * Pattern {0, 700, 1500} with repeat index 0 starts at once, buzzes 700 ms, pauses 1500 ms and
     * repeats until cancelled. It vibrates only when no GSM call is active and the vibrate
     * preference (default true) is on; otherwise it cancels.
     */
    private void vibrateIfIdle() {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            final long vib[] = {0, 700, 1500};

            boolean vibrate = PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.CALL_VIBRATE", true);

            if (vibrate){
                vibrator.vibrate(vib, 0);
            }
        } else {
            vibrator.cancel();
        }
    }

    /**
     * Acts only once routing has ended while a headset device is still connected. It then restores
     * the previous mode and releases SCO.
     */
    private synchronized void stopEndCallSoundIfIdle() {
        if (!audioRouteActive && headsetConnected) {
            Logger.info(TAG, "cant init end call sound");
            stopBluetoothSco();
        }
    }

    private void cancelVibration() {
        vibrator.cancel();
    }

    /**
     * Waits 700 ms, releasing the monitor meanwhile, then marks the retry pending. The timer start
     * is posted to the main looper, whatever thread called this (possibly the phone-state thread).
     */
    private void scheduleHeadsetConnect() {
        synchronized (this) {
            try {
                wait(700);
            } catch (Exception e) {
            }
            headsetConnectPending = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    getHeadsetConnectTimer().start();
                }
            });
        }
    }

    /**
     * Restores previousAudioMode on a separate thread, then turns SCO off only if SCO audio is
     * connected.
     */
    private void stopBluetoothSco() {
        setAudioMode(previousAudioMode);
        Logger.info(CallAudioManager.TAG, "tryToStopBluetoothSco() bluetoothAudioConnected=" + bluetoothAudioConnected);
        if (bluetoothAudioConnected) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    /**
     * Reports this class's own speaker flag, not AudioManager's current state.
     */
    @Override
    public boolean isSpeakerOn() {
        return speakerRouted;
    }

    @Override
    public HeadsetController getCamera() {
        return headsetManager;
    }

    @Override
    public boolean isSilentMode() {
        // Vibrate mode counts as silent, not just RINGER_MODE_SILENT.
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    @Override
    public boolean isSoundOff() {
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0;
    }

    @Override
    public boolean isMuted() {
        // Returns ringingActive: true initially and after rejectCall, false after pauseCall.
        return ringingActive;
    }

    /**
     * Plays endCallSoundUri (set by setFrameRate) once on the voice-call stream. The field is
     * nulled right after start(), so no handle to the playing sound is kept here; only IOException
     * is caught.
     */
    @Override
    public synchronized void startCall() {
        endCallPlayer = new MediaPlayer();
        try {
            endCallPlayer.setDataSource(MainApplication.Companion.getContext(), endCallSoundUri);
            endCallPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            endCallPlayer.prepare();
            endCallPlayer.start();
            endCallPlayer = null;
        } catch (IOException e) {
            Logger.info(TAG, "cant init end call sound");
        }
    }

    @Override
    public void stopCall() {
        Logger.info(TAG, "routIncoming");
        startAudioRouting();
    }

    /**
     * Example: bluetooth and speaker flags false, headsetRouted true, and headsetManager reports
     * plugged, which yields ROUTING_HEADSET_HARDWARE_CONNECTED.
     */
    @Override
    public AudioRouting getAudioRoute() {
        return AudioRouting.fromState(isConnected(), isSpeakerOn(), isIncoming(), headsetManager.isPlugged());
    }

    /**
     * Vibration is cancelled only when a ringtone player exists; ringingActive becomes false
     * either way.
     */
    @Override
    public synchronized void pauseCall() {
        if (ringtonePlayer != null) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;

            cancelVibration();
        }

        ringingActive = false;
    }

    /**
     * Stops and frees the looping sound started by startRinging, so the next startRinging creates
     * a fresh player.
     */
    @Override
    public synchronized void resumeCall() {
        if (endCallLoopPlayer != null) {
            endCallLoopPlayer.stop();
            endCallLoopPlayer.release();
            endCallLoopPlayer = null;
        }

        endCallLoopActive = false;
    }

    /**
     * Switches routing to bluetooth by setting in-communication mode, turning off the speaker and
     * enabling SCO routing. Starting the SCO link itself is done by isHolding and the retry timer
     * ticks, not here.
     */
    @Override
    public void startVideo() {
        if (!inGsmCall) {
            Logger.info(TAG, "setBluetoothOn");
            setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setBluetoothScoOn(true);
            this.bluetoothRouted = true;
            this.headsetRouted = false;
            this.speakerRouted = false;

            audioRouteController.notifyBluetoothRoute();
        }
    }

    @Override
    public void stopVideo() {
        Logger.info(TAG, "routTerminated");
        // Cleared first so that SCO callbacks arriving during the wait below return early instead
        // of rerouting.
        audioRouteActive = false;

        if (headsetConnectPending) {
            headsetConnectPending = false;
            getHeadsetConnectTimer().cancel();
        }

        // With a headset device connected, waits 1 s before dropping SCO; the route then falls to
        // the destroy path and MODE_NORMAL is applied.
        if (headsetConnected) {
            synchronized (this) {
                try {
                    wait(1000);
                } catch (Exception e) {
                }
            }
            stopBluetoothSco();
        }

        destroy();
        setAudioMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public void switchCamera() {
        Logger.info(TAG, "routOutgoing");
        startAudioRouting();
    }

    /**
     * Returns the GSM-call flag.
     */
    @Override
    public boolean isVideoEnabled() {
        return inGsmCall;
    }

    /**
     * audioRouteActive is cleared only when a busy tone generator existed; with none, this call
     * changes nothing.
     */
    @Override
    public synchronized void hangUp() {
        Logger.info(TAG, "stopBusyTone");
        if (busyToneGenerator != null) {
            busyToneGenerator.stopTone();
            busyToneGenerator.release();
            busyToneGenerator = null;
            audioRouteActive = false;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (audioFocusGranted) {
            audioManager.abandonAudioFocus(this);
        }

        super.finalize();
    }

    /**
     * Only flags and listeners are updated: the headset path is announced when routing is active,
     * no GSM call is on and the speaker is not selected, and AudioManager settings are left as
     * they are.
     */
    @Override
    public void onAudioDisconnected() {
        Logger.info(CallAudioManager.TAG, "onScoAudioDisconnected bluetoothAudioConnected="+ bluetoothAudioConnected);
         bluetoothAudioConnected = false;
        this.bluetoothRouted = false;
        Logger.info(CallAudioManager.TAG, "onScoAudioDisconnected bluetoothAudioConnected="+ bluetoothAudioConnected);

        if (audioRouteActive && !inGsmCall && !isSpeakerOn()) {
            audioRouteController.notifyHeadsetRoute();
        }
    }

    @Override
    public boolean isConnected() {
        return this.bluetoothRouted;
    }

    /**
     * The loop flag is set even when a GSM call blocks playback. If a loop player already exists,
     * nothing is restarted.
     */
    @Override
    public synchronized void startRinging() {
        endCallLoopActive = true;

        if (inGsmCall) {
            return;
        }

        if (endCallLoopPlayer == null) {
            endCallLoopPlayer = new MediaPlayer();
            try {
                endCallLoopPlayer.setDataSource(MainApplication.Companion.getContext(), endCallLoopUri);
                endCallLoopPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                endCallLoopPlayer.setLooping(true);
                endCallLoopPlayer.prepare();
                endCallLoopPlayer.start();
            } catch (IOException e) {
                Logger.info(TAG, "cant start end call sound");
            }
        }
    }

    /**
     * Reads AudioManager's live SCO and speaker state, so it can be true without headsetRouted
     * being set.
     */
    @Override
    public boolean isIncoming() {
        return headsetRouted || (!audioManager.isBluetoothScoOn() && !audioManager.isSpeakerphoneOn());
    }

    /**
     * During active routing without a GSM call, a newly connected device triggers the SCO retry.
     */
    @Override
    public void onDeviceConnected() {
        Logger.info(CallAudioManager.TAG, "onHeadsetConnected");
        headsetConnected = true;
        if (audioRouteActive && !inGsmCall) {
            scheduleHeadsetConnect();
        }
    }

    /**
     * Cancels any retry and restores previousAudioMode when an app session is active, MODE_NORMAL
     * otherwise. It then shuts SCO off without checking bluetoothAudioConnected.
     */
    @Override
    public void onDeviceDisconnected() {
        Logger.info(CallAudioManager.TAG, "onHeadsetDisconnected");
        headsetConnected = false;

        if (headsetConnectPending) {
            headsetConnectPending = false;
            getHeadsetConnectTimer().cancel();
        }
        if (AvSession.hasActiveSession()) {
            setAudioMode(previousAudioMode);
        } else {
            setAudioMode(AudioManager.MODE_NORMAL);
        }
        audioManager.setBluetoothScoOn(false);
        audioManager.stopBluetoothSco();
    }

    /**
     * Only the first call sets the loop sound URI; later ids are ignored.
     */
    @Override
    public synchronized void setBitrate(int soundId) {
        if (endCallLoopUri == null) {
            endCallLoopUri = Uri.parse("android.resource://" + "com.zalrebex.zangi" + "/" + soundId);
        }

    }

    /**
     * Plays the busy tone at volume 100 (the top of ToneGenerator's 0–100 range) and schedules the
     * task that stops it after 4 s. If the generator fails, the timer is still scheduled, but
     * hangUp finds no generator and leaves audioRouteActive set.
     */
    @Override
    public synchronized void acceptCall() {
        Logger.info(TAG, "startBusyTone");
        try {
            busyToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
            busyToneGenerator.startTone(ToneGenerator.TONE_SUP_BUSY);

        } catch (RuntimeException e) {
            Logger.warning(TAG, "Exception caught while creating local tone generator: " + e);
        }
        busyToneTimer = new SafeTimer("Suggestion Timer");
        busyToneTimer.schedule(createBusyToneTask(), 4000);
    }

    /**
     * Starts the incoming ringtone: it raises ringingActive, vibrates unless the ringer is silent,
     * then prepares a looping player whose source and stream depend on phone state, permission and
     * headset. Any exception after the player is created is only logged.
     */
    @Override
    public synchronized void rejectCall() {

        ringingActive = true;
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            vibrateIfIdle();
        }
        ringtonePlayer = new MediaPlayer();
        try {
            Context context = MainApplication.Companion.getContext();

            boolean incomingCallSound = PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.CALL_SOUND", true);
            if (context == null){
                return;
            }

            // When the sound preference is off, only vibration runs. The player stays assigned, so
            // pauseCall still releases it and cancels vibration.
            if (!incomingCallSound && context != null){
                return;
            }

            // The returned flag decides whether ringtoneUri can be used right now; if permission
            // is granted later, the callback sets that source on the player then.
            boolean permission = PermissionHelper.requestPermission(context, 1007, true, (denyPermissions, success) -> {
                if (success && ringtonePlayer != null){
                    try {
                        ringtonePlayer.setDataSource(context, ringtoneUri);
                    }catch (IOException | IllegalStateException e){
                       Logger.error(TAG,"ERROR MESSAGE = "+e.getMessage());
                    }
                }
            });

            // On an idle phone the chosen ringtone plays on the ring stream, or on the voice-call
            // stream when a headset device is connected; during a GSM call the bundled in-call
            // ringtone is used instead.
            if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                if (permission) {
                    ringtonePlayer.setDataSource(context, ringtoneUri);
                }
                if (!headsetConnected) {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                } else {
                    ringtonePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                }
            } else {
                if (permission) {
                    ringtonePlayer.setDataSource(context, getInCallRingtoneUri());
                }
            }
            if (!headsetConnected) {
                setAudioMode(AudioManager.MODE_RINGTONE);
            } else {
                setAudioMode(AudioManager.MODE_IN_COMMUNICATION);
            }

            // Without permission, a bundled fallback resource is used as the source.
            if (!permission){
                Uri defaultRing = Uri.parse("android.resource://" + "com.zalrebex.zangi" + "/raw/rington");
                ringtonePlayer.setDataSource(context,defaultRing);
            }

            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
    }

    /**
     * If a bluetooth device is connected and no GSM call is on, it starts SCO and switches to
     * bluetooth routing straight away, returning true; otherwise it returns false with no change.
     */
    @Override
    public Boolean isHolding() {
        if (!inGsmCall && bluetoothScoManager.isDeviceConnected()) {
            audioManager.startBluetoothSco();
            startVideo();
            return true;
        }
        return false;
    }

    /**
     * Any loss, transient or not, counts as not granted.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocusGranted = true;
        } else {
            audioFocusGranted = false;
        }
    }

    /**
     * Only the first call sets the end-call sound URI; later ids are ignored.
     */
    @Override
    public synchronized void setFrameRate(int soundId) {
        if (endCallSoundUri == null) {
            endCallSoundUri = Uri.parse("android.resource://" + "com.zalrebex.zangi" + "/" + soundId);
        }
    }

    /**
     * Both managers must be started here before any route callbacks arrive; always returns true.
     */
    @Override
    public boolean start() {
        Logger.info(TAG, "start");

        bluetoothScoManager.addListener(this);
        bluetoothScoManager.start();
        headsetManager.addListener(this);
        headsetManager.register();
        return true;
    }

    @Override
    public boolean stop() {
        Logger.info(TAG, "stop");

        bluetoothScoManager.removeListener(this);
        bluetoothScoManager.stop();
        // Cancels a pending SCO retry so that its onFinish cannot reroute after monitoring stops.
        if (headsetConnectPending) {
            headsetConnectPending = false;
            getHeadsetConnectTimer().cancel();
        }
        headsetManager.removeListener(this);
        headsetManager.unregister();
        return true;
    }

    /**
     * Plug events are not acted on; getAudioRoute reads plug state on demand instead.
     */
    @Override
    public void onPlugged() {
    }

    @Override
    public void onUnplugged() {
    }

    /**
     * With routing inactive it returns at once, leaving the GSM flags untouched. During a GSM call
     * it only records the link and sets the flags at the end. Otherwise bluetooth is chosen when
     * no restore is running, or when restoring a bluetooth snapshot before a resume is pending;
     * failing that, the snapshot picks speaker or the destroy path.
     */
    @Override
    public void onAudioConnected() {
        Logger.info(CallAudioManager.TAG, "onScoAudioConnected: inGSMCall = " + inGsmCall);
        Logger.info(TAG, "onScoAudioConnected bluetoothAudioConnected="+ bluetoothAudioConnected);
        bluetoothAudioConnected = true;
        Logger.info(TAG, "onScoAudioConnected bluetoothAudioConnected="+ bluetoothAudioConnected);
        if (audioRouteActive) {
            if (!inGsmCall) {
                if (headsetConnectPending) {
                    headsetConnectPending = false;
                    getHeadsetConnectTimer().cancel();
                }


                if ((audioRouteActive && !ringingState) || (audioRouteActive && ringingState && ringingBluetoothRouted && !gsmResumePending)) {
                        // The current mode is saved before startVideo changes it, so
                        // stopBluetoothSco can put it back.
                        previousAudioMode = audioManager.getMode();
                        startVideo();
                } else if (ringingSpeakerRouted) {
                    release();
                } else {
                    destroy();
                }
            }
        } else {
            return;
        }
        // Marks that this SCO connect has been handled, so a later connect during a restore will
        // not pick bluetooth until resumeAfterGsmCall clears the flag.
        gsmResumePending = true;
        ringingState = false;
    }

    @Override
    public BluetoothController getAudioSink() {
        return bluetoothScoManager;
    }

    @Override
    public boolean isVideoActive() {
        return audioRouteActive;
    }

    /**
     * Moves to the non-speaker, non-bluetooth path: speaker off, SCO stopped only if bluetooth was
     * the route, then headsetRouted set and announced. No-op during a GSM call.
     */
    @Override
    public void destroy() {
        if (!inGsmCall) {
            Logger.info(TAG, "setHeadsetOn");

            if (audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(false);
            }
            if (bluetoothRouted) {
                audioManager.stopBluetoothSco();
                audioManager.setBluetoothScoOn(false);
            }
            this.bluetoothRouted = false;
            this.headsetRouted = true;
            this.speakerRouted = false;

            audioRouteController.notifyHeadsetRoute();
        }
    }

    /**
     * The system default ringtone is used when the preference (default true) is on; otherwise the
     * bundled id is used. Unlike setFrameRate and setBitrate, each call overwrites the URI.
     */
    @Override
    public synchronized void setVolume(int ringToneId) {
        Uri alert = Settings.System.DEFAULT_RINGTONE_URI;
        boolean userCallSound = PreferencesHelper.getBoolean("com.zalrebex.sociosnetwork.CALL_SOUND_TYPE", true);

        if (userCallSound && alert != null) {
            ringtoneUri = alert;
        } else {
            ringtoneUri = Uri.parse("android.resource://" + "com.zalrebex.zangi" + "/" + ringToneId);
        }

    }

    /**
     * The argument is stored as the GSM-call flag, so true freezes startVideo, destroy and release
     * until it is cleared.
     */
    @Override
    public void setSpeaker(boolean speakerOn) {
        inGsmCall = speakerOn;
    }

    /**
     * Switches to the speaker. SCO routing is turned off if bluetooth was the route, but the SCO
     * link is not stopped here.
     */
    @Override
    public void release() {
        if (!inGsmCall) {
            Logger.info(TAG, "setSpeakerPhoneOn");
            if (bluetoothRouted) {
                audioManager.setBluetoothScoOn(false);
            }
            audioManager.setSpeakerphoneOn(true);
            this.bluetoothRouted = false;
            this.headsetRouted = false;
            this.speakerRouted = true;

            audioRouteController.notifySpeakerRoute();
        }
    }

    /**
     * Every call starts a new thread, so two quick calls may apply their modes in either order.
     */
    public void setAudioMode(int mode) {
        new AudioModeThread(mode).start();
    }

    // Applies the audio mode off the calling thread
    public class AudioModeThread extends Thread {

        int mode = 0;

        public AudioModeThread(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            super.run();
            audioManager.setMode(mode);
        }
    }

    /**
     * Returns the registry that every route change is announced to.
     */
    @Override
    public RouteListenerRegistry getVideoSink() {
        return audioRouteController;
    }

}
