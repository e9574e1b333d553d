/*
 * Lists the audio routes a call can report, each carrying an integer code, and derives one route
 * from four state flags.
 */
package com.zalrebex.zangi.core.services.impl;

public enum AudioRouting {
    ROUTING_UNKNOWN(-1), ROUTING_BLUETOOTH(1), ROUTING_SPEAKER(0), ROUTING_HEADSET(3), ROUTING_HEADSET_HARDWARE_CONNECTED(2);

    private int routeValue;

    AudioRouting(int value) {
        this.routeValue = value;
    }

    public int getValue() {
        return this.routeValue;
    }

    /**
     * Checks bluetooth, then speaker, then the incoming flag, which picks a headset value by plug
     * state; all false gives ROUTING_UNKNOWN.
     */
    public static AudioRouting fromState(boolean bluetoothActive, boolean speakerActive, boolean incoming, boolean headsetPlugged) {
        if (bluetoothActive) {
            return ROUTING_BLUETOOTH;
        } else if (speakerActive) {
            return ROUTING_SPEAKER;
        } else if (incoming) {
            return headsetRouting(headsetPlugged);
        }

        return ROUTING_UNKNOWN;
    }

    private static AudioRouting headsetRouting(boolean plugged) {
        return plugged ? ROUTING_HEADSET_HARDWARE_CONNECTED : ROUTING_HEADSET;
    }
}
