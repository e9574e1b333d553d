package com.zalrebex.zangi.screens.widget.AudioWaveView;

/**
 * Told when the user starts and stops dragging an AudioWaveView, and of each progress change.
 */
public interface AudioWaveProgressListener {
    void onStartTracking(float progress);

    void onStopTracking(float progress);

    /**
     * AudioWaveView calls this only from touch, so fromUser is always true.
     */
    void onProgressChanged(float progress, boolean fromUser);
}
