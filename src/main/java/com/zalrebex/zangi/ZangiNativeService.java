package com.zalrebex.zangi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's long-running native service: a started (not bound) service
 * that the platform keeps running until it is stopped.
 */
public abstract class ZangiNativeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the platform restart the service after its process is killed, passing
        // a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
