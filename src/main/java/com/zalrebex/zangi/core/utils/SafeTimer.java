/*
 * Provides a java.util.Timer whose cancel and four schedule overloads catch IllegalStateException
 * and log it as a warning instead of passing it to the caller. Timer throws that exception when a
 * task is scheduled on a cancelled timer, or when the task was already scheduled or cancelled.
 * With this class such a call leaves the task unscheduled, and only the log shows it.
 */
package com.zalrebex.zangi.core.utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SafeTimer extends Timer {

    private static final String TAG = SafeTimer.class.getCanonicalName();

    /**
     * Timer uses the name for its background thread.
     */
    public SafeTimer(String name) {
        super(name);
    }

    @Override
    public void cancel() {
        try {
            super.cancel();
        } catch (IllegalStateException e) {
            Logger.warning(TAG, e.toString());
        }
    }

    /**
     * Only IllegalStateException is caught here and in the other overloads;
     * IllegalArgumentException for a negative delay or non-positive period and
     * NullPointerException for a null task or date still propagate.
     */
    @Override
    public void schedule(TimerTask task, Date firstTime, long period) {
        try {
            super.schedule(task, firstTime, period);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, Date time) {
        try {
            super.schedule(task, time);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, long delay, long period) {
        try {
            super.schedule(task, delay, period);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, e.toString());
        }
    }

    @Override
    public void schedule(TimerTask task, long delay) {
        try {
            super.schedule(task, delay);
        } catch (IllegalStateException e) {
            Logger.warning(TAG, e.toString());
        }
    }
}
