/*
 * Contract for adding and removing listeners for audio route changes.
 */
package com.zalrebex.zangi.core.media.events;

public interface RouteListenerRegistrar {
    void removeListener(RouteListener listener);

    void addListener(RouteListener listener);
}
