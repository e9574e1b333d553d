package com.zalrebex.zangi.core.managers;

/**
 * Whether call screens act on the proximity sensor. The video call screen turns it off while its
 * chat panel is open, so the screen stays on while typing, and on again when the panel closes or
 * the screen goes away; ProximitySensorScreen ignores the sensor while it is off.
 */
public class ProximitySensorManager {
    /**
     * Starts true, so the sensor is used until a screen turns it off; volatile so a change is seen
     * by any thread that reads the flag.
     */
    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isProximityIgnored() {
        return !enabled;
    }
}
