/*
 * Lazily created single instance whose only shared state is the Wi-Fi listener that
 * BroadcastForWiFi reads on each connectivity broadcast.
 */
package com.zalrebex.zangi.screens.P2PConnection;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

public class P2PConnectionService {

    private static P2PConnectionService instance = null;
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Assigned directly by callers; while it is null, the receiver drops Wi-Fi changes.
     */
    public WiFiStateListener listener;

    private P2PConnectionService() {
        new ArrayList<String>();
        new HashMap<String, Object>();
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static P2PConnectionService getInstance() {
        P2PConnectionService localInstance = instance;
        if (localInstance == null) {
            localInstance = new P2PConnectionService();
            instance = localInstance;
        }
        return localInstance;
    }

    public interface WiFiStateListener {
        void onWifiStateChanged(boolean value);
    }
}
