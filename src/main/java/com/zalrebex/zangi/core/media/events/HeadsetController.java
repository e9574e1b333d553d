/*
 * Contract for wired headset plug state queries and plug listener registration.
 */
package com.zalrebex.zangi.core.media.events;

public interface HeadsetController {
    void addListener(HeadsetPlugListener listener);
    void removeListener(HeadsetPlugListener listener);
    boolean isPlugged();
}
