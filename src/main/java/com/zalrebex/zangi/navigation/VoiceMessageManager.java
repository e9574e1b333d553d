/*
 * Records voice messages from the microphone to AAC files and plays them back one at a time,
 * keeping chat views and other components informed. Recording starts in startRecording and ends in
 * stopRecording, reached through stopWithCallback or handleInvite. Meanwhile a timer samples
 * recorder amplitudes into a list that getAmplitudes and getWaveform read back. Playback keeps a
 * single MediaPlayer plus a PlaybackProgressTimer that moves the attached progress and duration
 * views. play toggles pause and resume for the current id and replaces the player for a new one.
 * These paths share the paused and stopped flags, playPosition and the state enums, and each play
 * start or stop is broadcast with the VOICE_MSG_UPDATE action.
 */
package com.zalrebex.zangi.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.ImageFileUtils;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PermissionHelper;
import com.zalrebex.zangi.core.utils.SafeTimer;
import com.zalrebex.zangi.screens.ChatScreenManager;
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangi.screens.widget.VisualizerView;
import com.zalrebex.zangi.utils.DateTimeUtils;
import com.zalrebex.zangi.utils.SimpleTextView;
import com.zalrebex.zangi.voice.VoiceMessageController;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class VoiceMessageManager implements VoiceMessageController {
    private String logTag = VoiceMessageManager.class.getCanonicalName();
    private MediaRecorder recorder;
    private MediaPlayer player;
    private PlaybackProgressTimer progressTimer;
    private Context context;
    private String currentFilePath = null;
    private String currentId = "";
    private String durationText = "0:00";
    private VoiceState recordState = VoiceState.READY;
    private VoiceState playState = VoiceState.STOPED_PLAY;
    private SafeTimer amplitudeTimer;
    /**
     * False only while a recording is in progress; getRecorder hands out the recorder only then.
     */
    private boolean idle = true;
    /**
     * Together with stopped this decides isPaused and isAudioPlaying; stopPlayback sets stopped,
     * while play and resumePlayback clear both flags.
     */
    private boolean paused = false;
    private boolean stopped = false;
    /**
     * Playback position in milliseconds that resumePlayback seeks to, set by pause and seekPlay.
     */
    private float playPosition = 0;
    private Handler handler = null;
    /**
     * Weak references, so the manager does not keep the chat views it updates from being
     * collected; each tick checks get() for null first.
     */
    private WeakReference<View> progressView = null;
    private WeakReference<View> durationView = null;
    private boolean showSimpleText = false;
    /**
     * Amplitude samples on a 0 to 100 scale, one every 20 ms of recording, replaced by a fresh
     * list at each recording start.
     */
    private List<Byte> amplitudes = new ArrayList<>();

    public enum VoiceState {
        RECORDING, STOP_RECORDING, READY, IN_PLAY, PAUSED, STOPED_PLAY
    }

    /**
     * Counts down the player's full duration, refreshing the attached views every interval and
     * resetting them at the end. The constructor already broadcasts a playing state before start()
     * is called.
     */
    private class PlaybackProgressTimer extends CountDownTimer {

        private MediaPlayer player;
        private Boolean finished;

        PlaybackProgressTimer(MediaPlayer _player, long interval) {
            super(_player.getDuration(), interval);
            player = _player;
            finished = false;
            sendPlayStateBroadcast(context, true);
        }

        /**
         * Integer percentage of value over max, or 0 when max is 0; for example 2000 ms into an
         * 8000 ms clip gives 25.
         */
        private int computeProgressPercent(int max, int value) {
            if (max == 0)
                return 0;

            return value * 100 / max;
        }

        /**
         * Also called directly by play, seekPlay, stopPlayback and the completion listener, so
         * views and state reset at once before a player is torn down.
         */
        @Override
        public void onFinish() {
            // The shown text goes back to the full clip length.
            durationText = DateTimeUtils.formatDuration(player.getDuration());
            setPlayState(VoiceState.STOPED_PLAY);
            sendPlayStateBroadcast(context, false);
            if (progressView != null && progressView.get() != null) {
                if (progressView.get() instanceof AudioWaveView) {
                    ((AudioWaveView) progressView.get()).setProgress(0.0F);
                } else if (progressView.get() instanceof SeekBar) {
                    ((SeekBar) progressView.get()).setProgress(0);
                }
            }
            finished = false;
        }

        /**
         * The duration text view is only updated when the progress view is an AudioWaveView; a
         * SeekBar gets the percentage alone.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            int len = player.getDuration();
            int cur = player.getCurrentPosition();
            durationText = DateTimeUtils.formatDuration(player.getCurrentPosition());
            if (progressView != null && progressView.get() != null) {
                if (progressView.get() instanceof AudioWaveView) {
                    ((AudioWaveView) progressView.get()).setProgress(computeProgressPercent(len, cur));

                    if (durationView != null && durationView.get() != null) {
                        Logger.info("onTick", durationText);
                        // showSimpleText, set by setDurationView, picks which view type the
                        // duration view is cast to.
                        if (showSimpleText) {
                            ((SimpleTextView)durationView.get()).setText(durationText);
                        } else if (durationView != null) {
                            ((TextView) durationView.get()).setText(durationText);
                        }
                    }
                } else if (progressView.get() instanceof SeekBar) {
                    ((SeekBar) progressView.get()).setProgress(computeProgressPercent(len, cur));
                }
            }
        }
    }

    public VoiceMessageManager(Context context) {
        this.context = context;
        // The Handler binds to the looper of the thread that constructs the manager, and
        // stopWithCallback's delayed tasks run there.
        handler = new Handler();
        registerCallReceiver();
    }

    /**
     * Does nothing when storage cannot be prepared, leaving recordState as it was. Otherwise any
     * playing audio is stopped before the microphone opens.
     */
    private void startRecording() {
        if (!ImageFileUtils.prepareStorage())
            return;

        idle = false;
        stopPlayback();
        long number = System.currentTimeMillis();
        setRecordState(VoiceState.RECORDING);
        // Files are named voice_ plus the current time in milliseconds with an .m4a extension,
        // inside the record directory.
        currentFilePath = StoragePaths.INSTANCE.getRecordDir() + "voice_" + number + ".m4a";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // Mono AAC at a 48000 Hz sampling rate and 48000 bits per second, in an MPEG-4 container
        // matching the .m4a name.
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioChannels(1);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(48000);
        recorder.setOutputFile(currentFilePath);

        // Sampling starts before the recorder so the first samples are not missed; a failed
        // prepare or start is logged and the recording is stopped.
        try {
            recorder.prepare();
            startAmplitudeSampling();
            recorder.start();
            notifyStateChanged(context, VoiceState.RECORDING);
        } catch (Exception e) {
            e.printStackTrace();
            // stopRecording resets the state to READY, so tryStartRecording then reports failure.
            stopRecording();
        }
    }

    /**
     * With no recorder, only the state and the idle flag are reset.
     */
    private void stopRecording() {
        setRecordState(VoiceState.READY);
        idle = true;
        if (recorder != null) {
            try {
                // Sampling is cancelled before stop so the timer task no longer reads the recorder
                // while it is being stopped.
                cancelAmplitudeSampling();
                recorder.stop();
                // A failing stop is only logged; the recorder is still released and nulled below.
                notifyStateChanged(context, VoiceState.STOP_RECORDING);
            } catch (Exception ex) {
                Logger.info(logTag, ex.getMessage());
            }

            recorder.release();
            recorder = null;
        }
    }

    /**
     * True only for a live player that MediaPlayer reports as playing and that the flags do not
     * mark as paused or stopped.
     */
    private synchronized boolean isAudioPlaying() {
        return player != null && !paused && !stopped && player.isPlaying();
    }

    /**
     * Only one timer is created; if one is already running it keeps running and only the sample
     * list is replaced.
     */
    private void startAmplitudeSampling() {
        amplitudes = new ArrayList<>();
        if (amplitudeTimer == null) {
            amplitudeTimer = new SafeTimer("Typing timer");
            TimerTask amplitudeTask = new TimerTask() {
                @Override
                public void run() {
                    if (recorder != null) {
                        try {
                            // Scales the recorder's peak amplitude since the last call to a
                            // percentage of VisualizerView's maximum. If that maximum were 10000
                            // the divisor would be 100, and a peak of 5000 would give 50; the
                            // clamp below keeps the result within 0 to 100.
                            byte amplitude = (byte) (recorder.getMaxAmplitude() / (int) (VisualizerView.Companion.getMAX_REPORTABLE_AMP() / 100));
                            if (amplitude > 100)
                                amplitude = 100;
                            else if (amplitude < 0)
                                amplitude = 0;

                            amplitudes.add(amplitude);
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage());
                        }
                    }
                }
            };
            // First sample after 50 ms, then one every 20 ms until cancelAmplitudeSampling.
            amplitudeTimer.schedule(amplitudeTask, 50, 20);
        }
    }

    private void registerCallReceiver() {
        BroadcastReceiver callInviteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleInvite();
            }
        };
        // Each broadcast with this action runs handleInvite.
        context.registerReceiver(callInviteReceiver, new IntentFilter("com.zalrebex.sociosnetwork.CALLING_PHONE_NUMBER_FOR_LOGIN"));
    }

    /**
     * Cancelling and purging drops the task, and nulling the field lets the next
     * startAmplitudeSampling create a fresh timer.
     */
    private void cancelAmplitudeSampling() {
        if (amplitudeTimer != null) {
            amplitudeTimer.cancel();
            amplitudeTimer.purge();
            amplitudeTimer = null;
        }
    }

    @Override
    public String getCurrentId() {
        return currentId;
    }

    /**
     * Copies the samples into an array; an empty recording yields an empty array.
     */
    @Override
    public byte[] getAmplitudes() {
        byte[] amps = new byte[amplitudes.size()];
        for (int i = 0; i < amplitudes.size(); i++) {
            amps[i] = amplitudes.get(i);
        }

        return amps;
    }

    @Override
    public String getFilePath() {
        return currentFilePath;
    }

    @Override
    public void handleInvite() {
        Logger.debug(logTag, "!!!!!Handle Invite");
        idle = true;
        stopPlayback();
        stopWithCallback(null);
    }

    @Override
    public VoiceState getRecordState() {
        return recordState;
    }

    @Override
    public synchronized boolean isPaused() {
        // A released player is null and counts as not paused.
        return paused && !stopped && player != null && !player.isPlaying();
    }

    /**
     * Only acts on audio that is actually playing. The timer is cancelled first so no later tick
     * overwrites the views, and the position is saved for resumePlayback.
     */
    @Override
    public synchronized void pause() {
        if (player != null && isAudioPlaying() && progressTimer != null) {
            paused = true;
            stopped = false;

            progressTimer.cancel();
            try {
                player.pause();
            } catch (IllegalStateException e) {
                Logger.error(logTag, e.getMessage());
            }
            playPosition = player.getCurrentPosition();
            setPlayState(VoiceState.PAUSED);
        }
        return;
    }


    @Override
    public VoiceState getPlayState() {
        return playState;
    }

    @Override
    public synchronized boolean tryStartRecording() {
        boolean hasRecordPermission =
                PermissionHelper.requestPermission(NotificationHelper.getInstance().getCurrentActivity(), 1012, true, null);
        if (!hasRecordPermission) {
            return false;
        } else {
            startRecording();
            return recordState == VoiceState.RECORDING;
        }
    }

    /**
     * Tears down the player only while it is audibly playing and has a timer. In every case the
     * flags end as stopped and not paused with position 0, which makes isPaused false.
     */
    @Override
    public void stopPlayback() {
        if (player != null && isAudioPlaying()) {
            if (progressTimer != null) {
                // onFinish runs by hand so the views and state reset immediately; cancel then
                // stops further ticks.
                progressTimer.onFinish();
                progressTimer.cancel();
                progressTimer = null;
                player.stop();
                player.reset();
                player.release();
                player = null;
                setPlayState(VoiceState.STOPED_PLAY);
                sendPlayStateBroadcast(context, false);
            }
        }

        paused = false;
        stopped = true;
        playPosition = 0;
    }

    @Override
    public int checkPlaybackState(String id) {
        if (player == null || currentId != null && currentId.equals(id)) {
            return -1;
        }

        return 0;
    }

    @Override
    public MediaRecorder getRecorder() {
        if (!idle)
            return recorder;

        return null;
    }

    @Override
    public int getDurationOf(String filePath) {
        int duration = 0;
        if (filePath != null) {
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setDataSource(filePath);
                mp.prepare();
                duration = mp.getDuration();
                mp.release();
            } catch (Exception ex) {
                Logger.debug(logTag, ex.getMessage());
            }
        }

        return duration;
    }

    // Resamples the recorded amplitudes into maxbars averaged buckets
    @Override
    public byte[] getWaveform(int maxbars) {
        // Bars that are never reached stay 0, so an empty recording gives maxbars zeros.
        byte[] waveform = new byte[maxbars];

        // Trace with samples 10, 20, 30, 40 and maxbars 2: samples_per_bar is 2.0 and i 0 adds 10.
        // At i 1 the fraction is 0, so bar 0 is 10/2 = 5 and 20 is carried. i 2 adds 30 to the
        // carried 20, and at i 3 bar 1 is 50/2 = 25.
        double samples_per_bar = amplitudes.size() / (double) maxbars;
        double next_bar_at = samples_per_bar;
        double weight_next_sample = 0.0;
        double sum_samples = 0.0;
        boolean use_acc = false;
        int final_index = 0;
        for (int i = 0; i < amplitudes.size(); i++) {
            // A bar has just closed, so the next one starts from the carried share of the boundary
            // sample.
            if (use_acc) {
                sum_samples = weight_next_sample;
            }

            if (i < next_bar_at - 1) {
                sum_samples += amplitudes.get(i);
                use_acc = false;
            } else {
                // The boundary sample is split: its fractional share goes to the closing bar and
                // the rest carries over to the next one.
                double fraction = (next_bar_at - (int) next_bar_at);
                sum_samples += fraction * amplitudes.get(i);

                double remainder = (1.0 - fraction);
                weight_next_sample = remainder * amplitudes.get(i);
                next_bar_at += samples_per_bar;
                use_acc = true;
            }

            if (use_acc) {
                waveform[final_index] = (byte) (sum_samples / samples_per_bar);
                final_index += 1;
                sum_samples = 0.0;
            }
        }

        return waveform;
    }

    @Override
    public void setCurrentId(String id) {
        currentId = id;
    }

    /**
     * Resumes only a paused player: it seeks back to the saved position, starts a new progress
     * timer on the given view because pause cancelled the old one, and clears the flags.
     */
    private synchronized void resumePlayback(View view) {
        if (player != null && isPaused() && progressTimer != null) {
            try {
                player.seekTo((int) playPosition);
                player.start();
            } catch (IllegalStateException e) {
                Logger.error(logTag, e.getMessage());
            }

            progressView = new WeakReference<>(view);
            progressTimer = new PlaybackProgressTimer(player, 33);
            progressTimer.start();
            setPlayState(VoiceState.IN_PLAY);
            paused = false;
            stopped = false;
        }
    }

    @Override
    public void setProgressView(View view) {
        progressView = new WeakReference<>(view);
    }

    @Override
    public void setDurationView(View view, boolean isSimple) {
        showSimpleText = isSimple;
        durationView = new WeakReference<>(view);
    }

    @Override
    public synchronized void stopWithCallback(Runnable newTask) {
        if (newTask != null && handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(() -> {
                stopRecording();
                newTask.run();
            }, 200);
        } else {
            stopRecording();
        }
    }

    @Override
    public String getDurationText() {
        return durationText;
    }

    private void setRecordState(VoiceState _state) {
        recordState = _state;
    }

    @Override
    public boolean deleteFile(String _path) {
        File file = new File(_path);
        return file.delete();
    }

    /**
     * For the current id, a call pauses a playing clip or resumes a paused one. Otherwise the old
     * player is reset and released, and the file at path starts from the beginning.
     */
    @Override
    public void play(String path, String id, View view) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        if (player != null && progressTimer != null) {
            if (getCurrentId().equals(id)) {
                if (isAudioPlaying()) {
                    pause();
                    sendPlayStateBroadcast(context, false);
                    return;
                }

                if (isPaused()) {
                    resumePlayback(view);
                    return;
                }

                // Same id but neither playing nor paused, as after the clip has ended, so it
                // restarts from scratch.
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
                player.release();
                player = null;
            } else {
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
                player.release();
                player = null;
            }
        }

        playPosition = 0;
        durationText = "0:00";
        File f = new File(path);
        // A missing file returns quietly, with any previous player already released and the
        // current id unchanged.
        if (!f.exists())
            return;

        setCurrentId(id);

        player = new MediaPlayer();
        try {
            player.setDataSource(path);
        } catch (IOException e) {
            sendPlayStateBroadcast(context, false);
            Logger.debug(logTag, e.getMessage());
            return;
        }
        player.setVolume(1.0f, 1.0f);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.prepare();

        // playPosition was just reset to 0, so this seek starts from the beginning.
        player.seekTo((int) playPosition);
        progressView = new WeakReference<>(view);
        progressTimer = new PlaybackProgressTimer(player, 33);
        setPlayState(VoiceState.IN_PLAY);
        player.start();
        progressTimer.start();

        // At the natural end, the timer's onFinish resets the views and state immediately instead
        // of waiting for its own countdown.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (progressTimer != null) {
                    progressTimer.onFinish();
                    progressTimer.cancel();
                }
            }
        });

        paused = false;
        stopped = false;
    }

    @Override
    public void seekPlay(String path, String id, View view, int seekProgress) {
        // Needs both an existing player and a timer; without them a seek does nothing.
        if (progressTimer == null || player == null)
            return;

        if (getCurrentId().equals(id)) {
            if (isPaused()) {
                // Converts the percentage to milliseconds: 30 percent of a 10000 ms clip gives
                // 3000.
                playPosition = (player.getDuration() * seekProgress) / 100;
            } else {
                // A playing clip is paused, moved and resumed from the new position.
                pause();
                playPosition = (player.getDuration() * seekProgress) / 100;
                resumePlayback(view);
            }
        } else {
            try {
                progressTimer.onFinish();
                progressTimer.cancel();
                player.stop();
                player.reset();
                player.setDataSource(path);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
                stopped = false;
                // Marking the freshly prepared, unstarted player as paused makes isPaused true, so
                // a later play with this id resumes from playPosition.
                paused = true;
                playPosition = (player.getDuration() * seekProgress) / 100;
                setCurrentId(id);
                setPlayState(VoiceState.STOPED_PLAY);
                sendPlayStateBroadcast(context, true);

                if (!isPaused()) {
                    pause();
                    resumePlayback(view);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Also asks the chat screen to refresh; a failed send is only logged.
     */
    private void sendPlayStateBroadcast(Context context, boolean isPlaying) {
        Intent intent = new Intent("com.zalrebex.sociosnetwork.VOICE_MSG_UPDATE");
        intent.putExtra("com.zalrebex.sociosnetwork.VOICE_MSG_PLAY_STATE", isPlaying);
        try {
            context.sendBroadcast(intent);
            ChatScreenManager.INSTANCE.postRefresh();
        } catch (Exception ex) {
            Logger.error(logTag, "context dead ");
        }
    }

    private void notifyStateChanged(Context context, VoiceState _cmd) {
        ChatScreenManager.INSTANCE.onEventTask(_cmd);
    }

    /**
     * Only stores the state; no broadcast or view update happens here.
     */
    public void setPlayState(VoiceState state) {
        playState = state;
    }
}
