/*
 * Receives connectivity broadcasts, checks whether the active network is Wi-Fi, and reports true
 * or false to the listener held by the shared P2PConnectionService instance. The listener is read
 * from that instance on each broadcast, so setting or clearing it there takes effect on the next
 * event.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BroadcastForWiFi extends BroadcastReceiver {

    private P2PConnectionService p2PConnectionService;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean wifiStatus;
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        p2PConnectionService = P2PConnectionService.getInstance();

        // A missing ConnectivityManager and no active network both fall through to the false
        // branch.
        NetworkInfo activeNetwork = cm != null ? cm.getActiveNetworkInfo() : null;

        if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiStatus = true;
            if (p2PConnectionService.listener != null) {
                p2PConnectionService.listener.onWifiStateChanged(wifiStatus);
            }

        } else {
            wifiStatus = false;
            if (p2PConnectionService.listener != null) {
                p2PConnectionService.listener.onWifiStateChanged(wifiStatus);
            }
        }
    }
}
