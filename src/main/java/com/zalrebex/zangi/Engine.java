package com.zalrebex.zangi;

/**
 * The engine under the name most callers use: NotificationHelper extends it, so
 * Engine.getInstance() is the one engine the app starts.
 */
public abstract class Engine extends AppEngine {
    /**
     * This delegates to the same instance, so every getInstance in the chain agrees.
     */
    public static NotificationHelper getInstance() {
        return NotificationHelper.getInstance();
    }
}
