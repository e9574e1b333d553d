package com.zalrebex.zangi.screens.P2PConnection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each connectivity change tells the P2P service's listener whether Wi-Fi is the active network. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastForWiFiTest {

    @Test
    public void theListenerHearsWhetherWifiIsActive() {
        List<Boolean> heard = new ArrayList<>();
        // The listener is a public field of the service's single instance. Replacing it records
        // each reported value in order.
        P2PConnectionService.getInstance().listener = heard::add;

        change(ConnectivityManager.TYPE_WIFI);
        change(ConnectivityManager.TYPE_MOBILE);

        // One value per broadcast: Wi-Fi gives true, mobile gives false.
        assertEquals(Arrays.asList(true, false), heard);
    }

    private static void change(int type) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected network of this type the active one, then broadcasts the change.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idle it before the next change or the check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
