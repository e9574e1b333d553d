package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.AudioProcessor;

/**
 * Records the microphone during a call and hands each 20 ms frame to the native engine, except
 * while the call is held (paused), muted or disabled.
 */
public class AudioProducer extends MediaConsumer {
    private static final String TAG = AudioProducer.class.getSimpleName();
    private final AudioProcessor processor;
    private String sessionId;
    /**
     * These flags are volatile because the setters run on other threads than the recording loop,
     * which reads them on every frame.
     */
    private volatile boolean paused;
    private volatile boolean muted;
    private volatile boolean running;
    private int route;
    private Thread thread;

    public AudioProducer(AudioProcessor processor) {
        super(processor);
        this.processor = processor;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setInitialRoute(int route) {
        this.route = route;
    }

    public void setRoute(int route) {
        this.route = route;
    }

    /**
     * Does nothing while already running; after release, a new call starts a fresh thread.
     */
    public synchronized void start() {
        if (running) return;
        running = true;
        thread = new Thread(this::record, "AudioProducer-" + sessionId);
        thread.start();
    }

    private void record() {
        // A rate of 0 or less from the engine falls back to 16000 Hz.
        int rate = processor.getAudioRate() > 0 ? processor.getAudioRate() : 16000;
        processor.initAudioProcess(rate, 1);
        // Bytes in 20 ms of 16-bit mono: 16000 / 50 * 2 = 640.
        int frame = rate / 50 * 2;
        // The record buffer holds at least one frame, and more if the device needs it.
        int size = Math.max(frame, AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            recorder.startRecording();
            byte[] buffer = new byte[frame];
            // Reads go on while paused, muted or disabled, so the microphone stays live; those
            // frames are dropped, not queued.
            while (running) {
                int read = recorder.read(buffer, 0, frame);
                if (read > 0 && enabled && !paused && !muted) {
                    processor.sendAudio(buffer, read);
                } else if (read <= 0) {
                    // A read of 0 or an error code waits one frame instead of spinning.
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "audio record failed in session " + sessionId + ": " + e);
        } finally {
            if (recorder != null) {
                recorder.release();
            }
        }
    }

    /**
     * Waits at most 500 ms for the loop to finish its current read; the loop releases the recorder
     * itself.
     */
    public synchronized void release() {
        running = false;
        if (thread != null) {
            try {
                thread.join(500);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        processor.destroyAudioProcess();
    }
}
