/*
 * Lists the recording and playback operations that callers use, taking its state type from
 * VoiceMessageManager, which implements it. Recording goes through tryStartRecording and
 * stopWithCallback, and playback through play, seekPlay, pause and stopPlayback. The remaining
 * getters read back the resulting file, samples and states.
 */
package com.zalrebex.zangi.voice;

import android.media.MediaRecorder;
import android.view.View;

import com.zalrebex.zangi.navigation.VoiceMessageManager;

import java.io.IOException;

public interface VoiceMessageController {
    MediaRecorder getRecorder();

    void setProgressView(View view);

    void setDurationView(View view, boolean isSimple);

    void stopWithCallback(Runnable newTask);

    void play(String path, String id, View view) throws IOException;

    void seekPlay(String path, String id, View view, int seekProgress);

    boolean deleteFile(String path);

    byte[] getWaveform(int maxbars);

    int getDurationOf(String filePath);

    String getDurationText();

    void handleInvite();

    void setCurrentId(String id);

    VoiceMessageManager.VoiceState getRecordState();

    int checkPlaybackState(String id);

    boolean isPaused();

    void pause();

    VoiceMessageManager.VoiceState getPlayState();

    boolean tryStartRecording();

    void stopPlayback();

    String getCurrentId();

    byte[] getAmplitudes();

    String getFilePath();
}
