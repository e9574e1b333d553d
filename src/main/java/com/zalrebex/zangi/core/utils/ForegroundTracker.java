/*
 * Detects when the app moves between foreground and background by counting started activities
 * through Application lifecycle callbacks and notifying registered listeners on each transition. A
 * single lazily created instance registers itself with the Application. Only activities that
 * subclass a notifier activity class, looked up by name, change the count. Going from zero to one
 * fires onBecameForeground2 on the application executor, and dropping back to zero fires
 * onBecameBackground2 on the calling thread.
 */
package com.zalrebex.zangi.core.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.zalrebex.zangi.MainApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public static final String TAG = ForegroundTracker.class.getName();


    private static ForegroundTracker instance;

    /**
     * Copy-on-write, so listeners can be added while a notification loop runs; the loop sees the
     * list as it was when the loop began.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Number of started notifier activities; isInBackground is true while it is zero, including
     * before any activity has started.
     */
    private int startedCount;

    public static ForegroundTracker getInstance(Application application) {
        if (instance == null) {
            initialize(application);
        }

        return instance;
    }

    /**
     * Throws if the tracker was not yet created and the Application cannot be obtained
     * from the given context.
     */
    public static ForegroundTracker getInstance(Context context) {
        if (instance == null) {
            Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                initialize((Application) appContext);
            } else {
                throw new IllegalStateException("Foreground is not initialised and cannot obtain the Application object");
            }
        }

        return instance;
    }

    public static ForegroundTracker initialize(Application application) {
        // Callbacks are registered only when the instance is first created, so repeated calls do
        // not register them again.
        if (instance == null) {
            instance = new ForegroundTracker();
            application.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    }

    public boolean isInBackground() {
        return startedCount == 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isNotifierActivity(activity)) {
            Logger.info(TAG, "! no notifier activity");
            return;
        }

        // Only the first started notifier activity fires the foreground event. For example, a
        // second one raises the count to 2 and only logs.
        if (++startedCount == 1) {
            for( final ForegroundListener listener : listeners) {
                try {
                    Executor es = MainApplication.Companion.getExecutor();
                    // Listeners run later on the executor, so this catch covers only submission
                    // failures, not exceptions thrown inside onBecameForeground2.
                    es.execute(() -> listener.onBecameForeground2(activity));
                } catch (Exception e) {
                    Logger.error(TAG, "Listener threw exception!", e);
                }
            }
            Logger.info(TAG,"became foreground");
        } else {
            Logger.info(TAG,"still foreground");
        }
    }

    private boolean isNotifierActivity(Activity activity) {
        try {
            Class<?> aClass = Class.forName("com.zalrebex.zangi.screens.sms.AppModeNotifierActivity");
            // asSubclass throws ClassCastException for other activities, and forName throws if the
            // class is absent; both cases return false.
            activity.getClass().asSubclass(aClass);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!isNotifierActivity(activity)) {
            Logger.info(TAG, "! no notifier activity");
            return;
        }

        if (--startedCount == 0) {
            for ( final ForegroundListener listener : listeners) {
                try {
                    // Runs synchronously, each listener guarded so that one failure does not stop
                    // the rest.
                    listener.onBecameBackground2(activity);
                } catch (Exception e) {
                    Logger.error(TAG, "Listener threw exception!", e);
                }
            }
            Logger.info(TAG,"became background");
        } else {
            Logger.info(TAG,"still foreground");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    public void addListener(ForegroundListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice per transition.
        listeners.add(listener);
    }

    public interface ForegroundListener {
        void onBecameForeground2(Activity in);

        void onBecameBackground2(Activity in);
    }
}
