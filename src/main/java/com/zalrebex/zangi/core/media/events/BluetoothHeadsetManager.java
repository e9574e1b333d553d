/*
 * Tracks a Bluetooth headset's connection and audio link and relays changes to listeners. start()
 * asks the adapter for the headset profile proxy; when the proxy arrives, profileListener reads
 * any already-connected device and registers headsetReceiver. The receiver's broadcasts then drive
 * the private on* methods, each of which updates its flag and then notifies every listener. stop()
 * undoes this by unregistering the receiver and closing the proxy, and the started flag makes
 * repeated start or stop calls do nothing.
 */
package com.zalrebex.zangi.core.media.events;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BluetoothHeadsetManager implements BluetoothController {
    private static final String TAG = "com.zalrebex.zangi.core.media.i.c";

    private Context context;

    private AudioManager audioManager;

    private BluetoothAdapter adapter;

    private BluetoothHeadset headset;

    /**
     * Headset from the most recent connect broadcast, or the first device found when the proxy
     * connected; null after a disconnect broadcast.
     */
    private BluetoothDevice device;

    /**
     * Both connection flags are set before listeners are notified, so a listener calling
     * isDeviceConnected or isAudioConnected inside its callback sees the new value.
     */
    private boolean deviceConnected;

    private boolean audioConnected;

    /**
     * Copy-on-write set: duplicate registrations are ignored and each notification loop iterates a
     * snapshot, so a listener may add or remove itself during a callback without
     * ConcurrentModificationException.
     */
    private Set<BluetoothStateListener> listeners = new CopyOnWriteArraySet<BluetoothStateListener>();

    /**
     * True only while the profile proxy request has been accepted and stop has not been called
     * since.
     */
    private boolean started;

    private void onDeviceDisconnected() {
        this.deviceConnected = false;
        for (BluetoothStateListener listener : listeners) {
            listener.onDeviceDisconnected();
        }
    }

    private void onAudioConnected() {
        this.audioConnected = true;
        for (BluetoothStateListener listener : listeners) {
            listener.onAudioConnected();
        }
    }

    private void onAudioDisconnected() {
        this.audioConnected = false;
        for (BluetoothStateListener listener : listeners) {
            listener.onAudioDisconnected();
        }
    }

    public BluetoothHeadsetManager(Context context) {
        this.context = context;
        // Null on devices without Bluetooth; startBluetooth checks this before any use.
        adapter = BluetoothAdapter.getDefaultAdapter();
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean startBluetooth() {
        Logger.debug(TAG, "startBluetooth");
        // The checks short-circuit, so the proxy is only requested when an adapter exists and SCO
        // is usable outside a call; true means only that the request was accepted, and the proxy
        // itself arrives later through profileListener.
        if(adapter == null
                || !audioManager.isBluetoothScoAvailableOffCall()
                || !adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)) {
            Logger.debug(TAG, "Fail startBluetooth");
            return false;
        }
        return true;
    }

    private void onDeviceConnected() {
        this.deviceConnected = true;
        for (BluetoothStateListener listener : listeners) {
            listener.onDeviceConnected();
        }
    }

    public boolean isDeviceConnected() {
        return this.deviceConnected;
    }

    private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Logger.debug(TAG, "Profile listener onServiceConnected");
            // The cast holds because only the HEADSET profile is ever requested.
            headset = (BluetoothHeadset) proxy;
            List<BluetoothDevice> devices = headset.getConnectedDevices();
            Logger.info(TAG, String.valueOf(devices.size()));
            // Only the first connected device is kept; with none, state stays unchanged until the
            // receiver gets a broadcast.
            if (devices.size() > 0) {
                device = devices.get(0);
                onDeviceConnected();
                Logger.debug(TAG, "Start count down bluetooth");
            }
            // The receiver is registered only here, after headset is set, which is why
            // stopBluetooth can use headset != null to decide whether to unregister.
            context.registerReceiver(headsetReceiver,
                    new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            context.registerReceiver(headsetReceiver,
                    new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));

        }

        @Override
        public void onServiceDisconnected(int profile) {
            Logger.debug(TAG, "Profile listener onServiceDisconnected");
            // Losing the profile service is reported to listeners as the audio link going away.
            onAudioDisconnected();
        }
    };

    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing state extra counts as disconnected; the connecting and disconnecting
                // states match neither branch and change nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                Logger.debug(TAG, "Action = " + action + "State = " + state);

                if (state == BluetoothProfile.STATE_CONNECTED) {
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    onDeviceConnected();
                    Logger.debug(TAG, "Start count down");
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    device = null;
                    onDeviceDisconnected();
                    Logger.debug(TAG, "Headset disconnected");
                }
            } else {
                // Only two actions are registered, so anything else is an audio state change; a
                // missing extra counts as audio disconnected and the connecting state is ignored.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    onAudioConnected();
                    Logger.debug(TAG, "Headset audio connected");
                } else if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    onAudioDisconnected();
                    Logger.debug(TAG, "Headset audio disconnected");
                }
            }
        }
    };

    public boolean start() {
        if(!started) {
            // started is set before the call and then replaced by its result, so a failed start
            // leaves it false and a later start() tries again.
            started = true;
            started = startBluetooth();
        }
        return started;
    }

    public void stop() {
        if(started) {
            // Cleared first so a second stop() does nothing even if teardown throws; any exception
            // from stopBluetooth is logged and swallowed.
            started = false;
            try {
                stopBluetooth();
            } catch (Exception e) {
                Logger.error(TAG, "Can't stop bluetooth");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void stopBluetooth() {
        Logger.debug(TAG,"stopBluetooth");
        // headset is still null if the proxy never connected, in which case no receiver was
        // registered and there is no proxy to close.
        if(headset != null) {
            context.unregisterReceiver(headsetReceiver);
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
    }

    public void removeListener(BluetoothStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isAudioConnected() {
        return this.audioConnected;
    }

    @Override
    public void addListener(BluetoothStateListener listener) {
        listeners.add(listener);
    }

}
