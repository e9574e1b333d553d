package com.zalrebex.zangi.core.wrapper;

import com.zalrebex.zangi.core.RtmpEvent;

/**
 * Receives the native engine's call and registration events.
 */
public interface RtmpCallback {
    /**
     * Called once per event; call and registration events both come through here.
     */
    void onEvent(RtmpEvent event);
}
