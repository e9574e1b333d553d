package com.zalrebex.zangi.core.events;

import android.os.Parcelable;

/**
 * Base of the event arguments that travel in broadcast intents. Every event is put in its intent
 * under one extra key; the callers name that key EXTRA_ARGS, EVENT_ARGS_KEY, EXTRA_KEY or
 * EXTRA_UI_EVENT.
 */
public abstract class EventArgs implements Parcelable {
    public static final String EXTRA_ARGS = "com.zalrebex.sociosnetwork.EXTRA_ARGS";
    /**
     * All four names hold the same string, so an event put under any one of them is read under any
     * other.
     */
    public static final String EVENT_ARGS_KEY = EXTRA_ARGS;
    public static final String EXTRA_KEY = EXTRA_ARGS;
    public static final String EXTRA_UI_EVENT = EXTRA_ARGS;

    @Override
    public int describeContents() {
        return 0;
    }
}
