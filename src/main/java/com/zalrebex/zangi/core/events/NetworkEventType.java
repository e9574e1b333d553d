package com.zalrebex.zangi.core.events;

/**
 * Internet connectivity changes.
 */
public enum NetworkEventType {
    INTERNET_CONECTED,
    INTERNET_CONECTION_FAILED
}
