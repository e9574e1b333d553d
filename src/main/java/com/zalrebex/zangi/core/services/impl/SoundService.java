/*
 * Plays the app's call and interface sounds behind UiController methods, going by what the code
 * does rather than by the method names. Several setters lazily create a MediaPlayer from a
 * resource id, and a paired method later starts it if the saved system volume is not zero:
 * setState with resetScreen, setTabIndex with showLoading, setPosition with onPause, setColor with
 * onStop, and setIcon with update. A play call made before its setter does nothing. A one-stream
 * SoundPool on the voice-call stream loops the outgoing tone: onResume starts it, showDialog and
 * reset stop it, and setWidth briefly swaps in silence. setTitle plays DTMF tones, and stop halts
 * the players, the ringtone and the tone generator.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.SoundPool;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.api2.UiController;
import com.zalrebex.zangi.core.utils.Logger;

import com.zalrebex.sociosnetwork.R;

public class SoundService extends EngineServiceBase implements UiController {
    private static final String TAG = "com.zalrebex.zangi.core.services.impl.k3";

    private MediaPlayer tonePlayer;
    private MediaPlayer smsPlayer;
    private MediaPlayer deletePlayer;
    protected Ringtone ringtone;
    private ToneGenerator toneGenerator;
    private MediaPlayer secondaryPlayer;
    private MediaPlayer endCallPlayer;
    private MediaPlayer dialPlayer;
    private MediaPlayer busyPlayer;
    private MediaPlayer ringbackPlayer;
    private MediaPlayer callWaitingPlayer;
    private MediaPlayer connectedPlayer;
    private MediaPlayer silentPlayer;
    private MediaPlayer panelPlayer;

    private boolean vibrateEnabled = false;
    /**
     * -1 means the system volume has not been read yet. A value of 0 mutes every start gated by
     * getSavedVolume.
     */
    private int savedVolume = -1;
    /**
     * Holds the id of the looping outgoing tone, with 0 meaning none. setWidth's delayed callback
     * relies on that 0.
     */
    private int streamId = 0;

    private AudioManager audioManager;
    private TelephonyManager telephonyManager;
    private SoundPool soundPool;
    private Vibrator vibrator;

    private int outgoingToneId;
    private int silenceId;

    public static SoundService getInstance() {
        return SoundServiceHolder.INSTANCE;
    }

    public SoundService() {
        super();

        audioManager = (AudioManager) MainApplication.Companion.getMainContext().getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) MainApplication.Companion.getMainContext().getSystemService(Context.VIBRATOR_SERVICE);
        telephonyManager = (TelephonyManager) MainApplication.Companion.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);

        // Allows one stream at a time, so the silence in setWidth and the outgoing tone cannot
        // overlap.
        soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
        // Loading is asynchronous, so a play issued before the load finishes returns 0 and is
        // silent.
        outgoingToneId = soundPool.load(MainApplication.Companion.getMainContext(), R.raw.outgoing_higher, 1);
        silenceId = soundPool.load(MainApplication.Companion.getMainContext(), R.raw.silence, 1);
    }

    @Override
    public synchronized void resetScreen() {
        if (dialPlayer != null && getSavedVolume() != 0) {
            dialPlayer.start();
        }
    }

    /**
     * Reads the system stream volume once and caches it. Later volume changes are seen only
     * through setMode.
     */
    private int getSavedVolume() {
        if (savedVolume == -1) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        }
        return savedVolume;
    }

    @Override
    public synchronized void showLoading() {
        if (busyPlayer != null && getSavedVolume() != 0) {
            busyPlayer.start();
        }
    }

    /**
     * Runs only when vibration is enabled. It vibrates unless the ringer is silent, in which case
     * it cancels any running vibration.
     */
    @Override
    public synchronized void hideLoading() {
        if (vibrateEnabled) {
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                startVibration();
            } else {
                stopVibration();
            }
        }
    }

    @Override
    public synchronized void onResume() {
        // A loop count of -1 repeats the tone until the pool stream is stopped. The returned id is
        // kept so it can be stopped later.
        streamId = soundPool.play(outgoingToneId, 1, 1, 0, -1, 1);
    }

    @Override
    public synchronized void onPause() {
        if (callWaitingPlayer != null && getSavedVolume() != 0) {
            callWaitingPlayer.start();
        }
    }

    @Override
    public synchronized void onStop() {
        if (endCallPlayer != null && getSavedVolume() != 0) {
            endCallPlayer.start();
        }
    }

    /**
     * The delete sound is created on first use. It is rewound each time so repeated calls replay
     * it from the start.
     */
    @Override
    public synchronized void onDestroy() {
        if (deletePlayer == null) {
            prepareDeletePlayer();
        }
        if (deletePlayer != null) {
            deletePlayer.seekTo(0);
            deletePlayer.start();
        }
    }

    @Override
    public synchronized void setTabIndex(int resId) {
        if (busyPlayer == null) {
            busyPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    @Override
    public synchronized void setColor(int resId) {
        if (endCallPlayer == null) {
            endCallPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    @Override
    public synchronized void showDialog() {
        // Clearing the id to 0 also cancels a resume still pending from setWidth.
        soundPool.stop(streamId);
        streamId = 0;
    }

    @Override
    public synchronized void setIcon(int resId) {
        if (connectedPlayer == null) {
            connectedPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    /**
     * The generator is built on first use at volume 50. If construction throws, the error is
     * logged and the field stays null, so the next call tries again. Only the twelve DTMF ids
     * (0–9, S, P) sound, each for 50 ms, and any other id is ignored.
     */
    @Override
    public synchronized void setTitle(int toneId) {
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC,
                        50);
            } catch (RuntimeException e) {
                Logger.e(TAG, "Exception caught while creating local tone generator: " + e);
                toneGenerator = null;
            }
        }
        if (toneGenerator != null) {
            // stop releases the generator while holding this same lock, so a tone never starts on
            // a released generator through this path.
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                    switch (toneId) {
                        case ToneGenerator.TONE_DTMF_0:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_0, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_1:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_1, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_2:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_2, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_3:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_3, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_4:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_4, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_5:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_5, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_6:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_6, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_7:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_7, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_8:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_8, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_9:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_9, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_S:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_S, 50);
                            break;
                        case ToneGenerator.TONE_DTMF_P:
                            toneGenerator.startTone(ToneGenerator.TONE_DTMF_P, 50);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public synchronized void setPosition(int resId) {
        if (callWaitingPlayer == null) {
            callWaitingPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    @Override
    public synchronized void setCount(int resId) {
        if (silentPlayer == null) {
            silentPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    @Override
    public boolean isEnabled() {
        // True while the audio mode is in a phone call or a voice or video communication.
        return (audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public void setMode(int volume) {
        // Overrides the cached volume gate. Passing 0 silences every gated player.
        savedVolume = volume;
    }

    @Override
    public synchronized void setState(int resId) {
        if (dialPlayer == null) {
            dialPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    @Override
    public boolean start() {
        Logger.debug(TAG, "starting...");
        return true;
    }

    /**
     * Not synchronized on the service. Each resource is guarded by its own lock instead. The
     * ringtone and tone generator are cleared to null, so setTitle rebuilds the generator later.
     * The players created by the setters are left as they are.
     */
    @Override
    public boolean stop() {
        Logger.debug(TAG, "stopping...");

        soundPool.stop(streamId);

        if (tonePlayer != null) {
            synchronized (tonePlayer) {
                if (tonePlayer != null) {
                    if (tonePlayer.isPlaying()) {
                        tonePlayer.stop();
                    }
                }
            }
        }

        if (secondaryPlayer != null) {
            synchronized (secondaryPlayer) {
                if (secondaryPlayer != null) {
                    if (secondaryPlayer.isPlaying()) {
                        secondaryPlayer.stop();
                    }
                }
            }
        }

        if (ringtone != null) {
            synchronized (ringtone) {
                if (ringtone != null) {
                    if (ringtone.isPlaying()) {
                        ringtone.stop();
                    }
                    ringtone = null;
                }
            }
        }

        if (toneGenerator != null) {
            synchronized (toneGenerator) {
                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }
            }
        }

        return true;
    }

    @Override
    public synchronized void reset() {
        // Resets the call's sound state when the sessions are released: the looping outgoing tone
        // stops, and the cleared stream id also cancels a pending resume from setWidth.
        showDialog();
    }

    @Override
    public synchronized void reset(int resId) {
        if (ringbackPlayer == null) {
            ringbackPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        }
    }

    @Override
    public synchronized void update() {
        if (connectedPlayer != null && getSavedVolume() != 0) {
            connectedPlayer.start();
        }
    }

    /**
     * The SMS sound is created on first use and plays without the volume check.
     */
    @Override
    public synchronized void refresh() {
        if (smsPlayer == null) {
            prepareSmsPlayer();
        }

        if (smsPlayer != null) {
            smsPlayer.start();
        }
    }

    @Override
    public synchronized void playSound(int resId) {
        if (panelPlayer != null) {
            panelPlayer.release();
        }
        panelPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), resId);
        if (panelPlayer != null && getSavedVolume() != 0) {
            panelPlayer.start();
        }
    }

    @Override
    public synchronized void onPanelClosed() {
        // The field is detached first, so a following playSound cannot release the player that is
        // still finishing.
        MediaPlayer player = panelPlayer;
        panelPlayer = null;
        if (player == null) {
            return;
        }
        // A sound still playing is let go when it ends, so closing does not cut it short.
        if (player.isPlaying()) {
            player.setOnCompletionListener(MediaPlayer::release);
        } else {
            player.release();
        }
    }

    @Override
    public synchronized void setWidth() {
        soundPool.stop(streamId);

        soundPool.play(silenceId, 1, 1, 0, 0, 1);

        MainApplication.Companion.getMainHandler().postDelayed(() -> {
            if (streamId == 0) return;
            onResume();
        }, 500);
    }

    private synchronized void prepareDeletePlayer() {
        if (deletePlayer == null) {
            deletePlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), R.raw.delete);
            if (deletePlayer != null) {
                // Maps 70 on a 0–100 scale logarithmically: 1 − ln 30 / ln 100 ≈ 1 − 3.40/4.61 ≈
                // 0.26 for both channels.
                float volume = (float) (1 - (Math.log(100 - 70) / Math.log(100)));
                deletePlayer.setVolume(volume, volume);
            }
        }
    }

    private synchronized void prepareSmsPlayer() {
        if (smsPlayer == null) {
            smsPlayer = MediaPlayer.create(MainApplication.Companion.getMainContext(), R.raw.sms);
        }
    }

    /**
     * The pattern waits 0 ms, vibrates for 700 ms, pauses for 1500 ms, and repeats from the start
     * until cancel. During a phone call it cancels instead.
     */
    private void startVibration() {
        if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            vibrator.vibrate(new long[]{0, 700, 1500}, 0);
        } else {
            vibrator.cancel();
        }
    }

    private void stopVibration() {
        vibrator.cancel();
    }

    /**
     * The JVM creates INSTANCE once, on first access to this holder, and the constructor then
     * loads both sound clips.
     */
    private static class SoundServiceHolder {
        private static final SoundService INSTANCE = new SoundService();
    }
}
