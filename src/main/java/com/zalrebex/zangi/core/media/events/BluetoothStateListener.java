/*
 * Callbacks for Bluetooth headset device and audio link connect and disconnect events.
 */
package com.zalrebex.zangi.core.media.events;

public interface BluetoothStateListener {
    void onAudioDisconnected();

    void onDeviceDisconnected();

    void onDeviceConnected();

    void onAudioConnected();
}
