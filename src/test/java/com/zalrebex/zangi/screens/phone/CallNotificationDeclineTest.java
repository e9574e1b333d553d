package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.services.call_service_forground.ForegroundService;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A call arrives while the app is in the background: the call's foreground service shows the
 * incoming-call notification with the caller and its answer and decline buttons; a tap on decline
 * reaches the app's call action receiver, ends the call (does not answer it) and takes the
 * notification away.
 */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationDeclineTest {

    @Test
    public void theIncomingCallNotificationsDeclineButtonEndsTheCall() {
        String peer = SignedInSession.signUp("ringing.peer@example.org").getUsername();
        SignedInSession.signUp("ringing.me@example.org");
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        ShadowZangiWrapper.ring(peer, "Peer", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        AvSession ringing = AvSession.getActiveSession();
        Intent[] start = new Intent[1];
        assertTrue(waitFor(() -> (start[0] = nextForegroundStart(app)) != null));
        ForegroundService service = Robolectric.buildService(ForegroundService.class, start[0]).create()
                .startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertNotNull(shown);

        View call = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("+" + peer, ((TextView) call.findViewById(R.id.tv_name)).getText().toString());
        call.findViewById(R.id.decline_btn).performClick();
        assertTrue(waitFor(() -> AvSession.findSession(ringing.getSessionId()) == null));
        assertNotEquals(CallSession.CallState.IN_CALL, ringing.getState());
        assertTrue(waitFor(() -> shadowOf(service).isForegroundStopped()));
    }

    private static Intent nextForegroundStart(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && ForegroundService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }
}
