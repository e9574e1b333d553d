package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.media.events.BluetoothController;
import com.zalrebex.zangi.core.media.events.HeadsetController;
import com.zalrebex.zangi.core.media.events.RouteListenerRegistrar;
import com.zalrebex.zangi.core.services.impl.AudioRouting;

/**
 * Controls call state, media and audio routing.
 */
public interface CallManager extends Startable {
    void acceptCall();

    void setBitrate(int i);

    void stopVideo();

    void stopCall();

    void switchCamera();

    RouteListenerRegistrar getVideoSink();

    boolean isMuted();

    boolean isSpeakerOn();

    void setSpeaker(boolean useSpeaker);

    HeadsetController getCamera();

    void resumeCall();

    BluetoothController getAudioSink();

    void release();

    void startCall();

    void rejectCall();

    void hangUp();

    boolean isVideoEnabled();

    boolean isVideoActive();

    void startVideo();

    boolean isConnected();

    void pauseCall();

    boolean isIncoming();

    AudioRouting getAudioRoute();

    void destroy();

    void setFrameRate(int i);

    /**
     * Returns a boxed Boolean, so unboxing a null result would throw.
     */
    Boolean isHolding();

    void setVolume(int i);

    void startRinging();
}
