package com.zalrebex.zangi.core.events;

/**
 * Results of a media plugin's prepare, start, pause and stop.
 */
public enum PluginEventType {
    PREPARED_OK,
    PREPARED_NOK,
    STARTED_OK,
    STARTED_NOK,
    PAUSED_OK,
    PAUSED_NOK,
    STOPPED_OK,
    STOPPED_NOK
}
