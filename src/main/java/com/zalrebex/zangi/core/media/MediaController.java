package com.zalrebex.zangi.core.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.wrapper.AudioReader;

/**
 * Plays the call's incoming audio: reads decoded frames from the native engine and writes them to
 * the voice-call stream. Pausing stops playback; a muted controller keeps reading but plays
 * nothing.
 */
public class MediaController extends MediaConsumer {
    private static final String TAG = MediaController.class.getSimpleName();
    private final AudioReader reader;
    private String sessionId;
    private volatile boolean paused;
    private volatile boolean muted;
    private volatile boolean running;
    private AudioTrack track;
    private Thread thread;
    private int rate;

    public MediaController(AudioReader reader) {
        super(reader);
        this.reader = reader;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Must run before start, which does nothing while track is null.
     */
    public synchronized void prepare() {
        // Uses the same fallback rate and 20 ms frame as recording: 640 bytes at 16000 Hz.
        rate = reader.getAudioRate() > 0 ? reader.getAudioRate() : 16000;
        int size = Math.max(rate / 50 * 2, AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        ready = true;
    }

    public synchronized void start() {
        if (running || track == null) return;
        running = true;
        track.play();
        thread = new Thread(this::play, "MediaController-" + sessionId);
        thread.start();
    }

    private void play() {
        byte[] buffer = new byte[rate / 50 * 2];
        try {
            while (running) {
                // While paused nothing is read from the engine, and the loop sleeps one frame
                // instead.
                int read = paused ? 0 : reader.readAudio(buffer, buffer.length);
                // Muted frames are still read from the engine and then dropped, unlike paused
                // ones.
                if (read > 0 && !muted) {
                    track.write(buffer, 0, read);
                } else {
                    Thread.sleep(20);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "audio playback failed in session " + sessionId + ": " + e);
        }
    }

    public synchronized void pause() {
        paused = true;
        if (track != null) {
            track.pause();
        }
    }

    /**
     * Playback restarts only after start; before it, only the flag changes.
     */
    public synchronized void resume() {
        paused = false;
        if (track != null && running) {
            track.play();
        }
    }

    /**
     * Waits up to 500 ms for the loop, then frees the track and the reader.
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
        if (track != null) {
            track.release();
            track = null;
        }
        reader.release();
    }
}
