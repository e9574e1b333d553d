/*
 * Pulls audio from the native engine into a caller's buffer through ZangiWrapper.getAudio, and
 * releases itself on finalization.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioReader extends NativeResource{
    public final int readAudio(byte[] buffer, int szBuffer) {
        return ZangiWrapper.getAudio(buffer, szBuffer);
    }

    public int getAudioRate() {
        return ZangiWrapper.getAudioRate();
    }

    @Override
    protected void finalize() {
        release();
    }
}
