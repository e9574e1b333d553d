package com.zalrebex.zangi.core.cache;

/**
 * Tracks the events of a call session; a call session creates one when it starts.
 */
public class EventTracker {
}
