/*
 * Contract for tracking Bluetooth headset audio state and registering state listeners.
 */
package com.zalrebex.zangi.core.media.events;

public interface BluetoothController {
    void removeListener(BluetoothStateListener listener);
    boolean isAudioConnected();
    void addListener(BluetoothStateListener listener);
}
