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

    /** True when the ringer is set to silent or vibrate. */
    boolean isSilentMode();

    /** True when the notification volume is at zero. */
    boolean isSoundOff();

    // The call-sound controls under the names their callers use. In the implementation the
    // incoming ringtone is rejectCall/pauseCall, the one-shot end sound setFrameRate/startCall, the
    // looping hold sound setBitrate/startRinging/resumeCall, the busy tone acceptCall/hangUp,
    // routing for an incoming/outgoing call stopCall/switchCamera and the end of routing stopVideo.
    default void setRingtone(int soundId) { setVolume(soundId); }

    default void playRingtone() { rejectCall(); }

    default void stopRingtone() { pauseCall(); }

    default void setEndCallSound(int soundId) { setFrameRate(soundId); }

    default void playEndCallSound() { startCall(); }

    default void setHoldSound(int soundId) { setBitrate(soundId); }

    default void playHoldSound() { startRinging(); }

    default void stopHoldSound() { resumeCall(); }

    default void playBusySound() { acceptCall(); }

    /** Stops the ringtone, the hold loop and the busy tone. */
    default void stopSounds() {
        pauseCall();
        resumeCall();
        hangUp();
    }

    /** Takes audio focus and routes an incoming call. */
    default void requestAudioFocus() { stopCall(); }

    /** Takes audio focus and routes an outgoing call while it rings. */
    default void startRingBack() { switchCamera(); }

    default void resetAudio() { stopVideo(); }

    /** Voice recording is off while a cellular call is active (isVideoEnabled reports that). */
    default boolean isRecordingDisabled() { return isVideoEnabled(); }

    /** True while a cellular call is active (isVideoEnabled reports it). */
    default boolean isSystemCallActive() { return isVideoEnabled(); }

    // Audio routing under the names its callers use: release/destroy/startVideo switch to the
    // speaker, the earpiece or wired headset, and Bluetooth; getCamera, getAudioSink and
    // getVideoSink hand out the headset, Bluetooth and route observers.
    default void routeToSpeaker() { release(); }

    default void routeToEarpiece() { destroy(); }

    default void routeToBluetooth() { startVideo(); }

    default boolean isSpeakerRoute() { return isSpeakerOn(); }

    default boolean isEarpieceRoute() { return isIncoming(); }

    default boolean isBluetoothRoute() { return isConnected(); }

    default boolean canRouteToBluetooth() { return getAudioSink().isAudioConnected(); }

    /** Routes to Bluetooth when a headset's audio is connected; true if the route took. */
    default boolean switchToBluetooth() {
        if (!canRouteToBluetooth()) {
            return false;
        }
        routeToBluetooth();
        return isBluetoothRoute();
    }

    default AudioRouting getAudioRouting() { return getAudioRoute(); }

    default HeadsetController getHeadsetManager() { return getCamera(); }

    default BluetoothController getBluetoothManager() { return getAudioSink(); }

    default RouteListenerRegistrar getRouteNotifier() { return getVideoSink(); }
}
