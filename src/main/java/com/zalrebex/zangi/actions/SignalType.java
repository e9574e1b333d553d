/*
 * Declares five constants as one closed set of signal type values.
 */
package com.zalrebex.zangi.actions;

public enum SignalType {
    DECLINE, ACCEPT, MESSAGE, HEART_BEAT, CONTAINER
}
