package com.zalrebex.zangi;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device moves from the mobile network to Wi-Fi: the app reconnects the engine, which is connected again. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReconnectTest {

    @Test
    public void aNetworkChangeBroadcastReconnectsTheEngine() {
        SignedInSession.signUp("network.change@example.org");
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        int starts = ShadowZangiWrapper.starts();
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertTrue(waitFor(() -> ShadowZangiWrapper.starts() > starts && engine.getPresenceService().isConnected()));
    }
}
