/*
 * Holds route listeners and broadcasts each of the three route changes to every registered one.
 */
package com.zalrebex.zangi.core.media.events;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class RouteListenerRegistry implements RouteListenerRegistrar {
    /**
     * Copy-on-write set: duplicates are ignored and each notify loop iterates a snapshot, so a
     * listener may remove itself mid-notification without ConcurrentModificationException, and the
     * removal takes effect on the next call.
     */
    private Set<RouteListener> listeners = new CopyOnWriteArraySet<RouteListener>();

    @Override
    public void removeListener(RouteListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addListener(RouteListener listener) {
        listeners.add(listener);
    }

    public void notifySpeakerRoute() {
       for (RouteListener listener : listeners) {
           listener.onSpeakerRoute();
       }
    }

    public void notifyBluetoothRoute() {
        for (RouteListener listener : listeners) {
            listener.onBluetoothRoute();
        }
    }

    public void notifyHeadsetRoute() {
        for (RouteListener listener : listeners) {
            listener.onHeadsetRoute();
        }
    }
}
