/*
 * Callbacks fired when a wired headset is plugged in or removed.
 */
package com.zalrebex.zangi.core.media.events;

public interface HeadsetPlugListener {
    void onPlugged();

    void onUnplugged();
}
