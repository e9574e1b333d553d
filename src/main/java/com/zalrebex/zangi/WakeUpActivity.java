/*
 * Short-lived activity that adds window flags on creation so it appears over the lock screen. It
 * closes itself after 1500 ms through a SafeTimer, or sooner on any touch. While it is alive, the
 * static sInstance points to it.
 */
package com.zalrebex.zangi;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;

import com.zalrebex.zangi.core.utils.SafeTimer;

import java.util.TimerTask;

public class WakeUpActivity extends Activity {
    public static String TAG = WakeUpActivity.class.getSimpleName();
    public static WakeUpActivity sInstance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cleared again in onDestroy, so sInstance is non-null only between creation and
        // destruction.
        sInstance = this;
        Window wind = getWindow();

        // Wakes the screen and shows this window over the keyguard
        int flags = 6848696;

        wind.addFlags(flags);

        final SafeTimer closeTimer = new SafeTimer("WakeUpActivity close timer");

        // Closes the activity 1500 ms after creation whether or not the user interacts.
        closeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference keeps the destroyed activity from being held after it
        // closes.
        sInstance = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event, including the first down event, closes the screen; the event is still
        // passed to the base class.
        finish();
        return super.onTouchEvent(event);
    }
}
