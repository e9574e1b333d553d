/*
 * Reacts to each broadcast it is registered for by sending two heartbeat action broadcasts after a
 * delay, without inspecting the incoming intent.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangi.core.utils.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = NetworkChangeReceiver.class.getCanonicalName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        // The Handler is bound to the receiving thread's looper, and the sends run 2000 ms later
        // on it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                Logger.info(TAG, "GCM HeartBeat sent");
            }
        }, 2000);
    }
}
