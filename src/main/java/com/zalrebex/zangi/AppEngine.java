package com.zalrebex.zangi;

/**
 * Another name of the engine: NotificationHelper extends it, so AppEngine.getInstance() is the
 * one engine the app starts.
 */
public abstract class AppEngine extends ZangiEngine {
    /**
     * Returns the one engine instance, typed as its NotificationHelper subclass.
     */
    public static NotificationHelper getInstance() {
        return ZangiEngine.getInstance();
    }
}
