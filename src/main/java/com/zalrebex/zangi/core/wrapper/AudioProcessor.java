/*
 * Thin pass-through to ZangiWrapper that pushes raw audio into native processing and sets up,
 * tears down and queries the rate of that processing.
 */
package com.zalrebex.zangi.core.wrapper;

public class AudioProcessor extends NativeResource {
    /**
     * This empty override means that collecting an AudioProcessor never calls release().
     */
    @Override
    protected void finalize() { }

    public final void sendAudio(byte[] buffer, int bufferSize) {
        ZangiWrapper.sendAudio(buffer, bufferSize);
    }

    public int destroyAudioProcess() {
        return ZangiWrapper.destroyAudioProcess();
    }

    public int getAudioRate() {
        return ZangiWrapper.getAudioRate();
    }

    public int initAudioProcess(int rate, int channels) {
        return ZangiWrapper.initAudioProcess(rate, channels);
    }
}
