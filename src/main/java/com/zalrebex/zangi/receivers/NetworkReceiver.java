package com.zalrebex.zangi.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.events.EventArgs;
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangi.core.utils.Logger;

/**
 * Re-registers signalling with the server on each network change broadcast.
 */
public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = NetworkReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {

        ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(EventArgs.EXTRA_ARGS);
        // A broadcast without the change args is logged and dropped, so resetCallService runs only
        // for events that carry them.
        if (args == null) {
            Logger.error(TAG, "Invalid event args");
            return;
        }

        NotificationHelper.getInstance().getSignallingService().reconnect();

    }

}
