/*
 * Callbacks announcing that audio output moved to headset, speaker or Bluetooth.
 */
package com.zalrebex.zangi.core.media.events;

public interface RouteListener {
    void onHeadsetRoute();

    void onSpeakerRoute();

    void onBluetoothRoute();
}
