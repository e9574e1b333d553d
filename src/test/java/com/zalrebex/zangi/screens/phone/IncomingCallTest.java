package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;


import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.CallActionReceiver;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Another account calls the signed-in user: the call screen opens on the incoming call; declining
 * it from the call notification ends it and closes the screen, accepting the next one opens the
 * call, and the call screen closes once the other side ends that call. A call answered by a swipe
 * shows the in-call screen.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void anIncomingCallShowsItsScreenAndIsDeclinedOrAccepted() {
        String peer = SignedInSession.signUp("peer@example.org").getUsername();
        SignedInSession.signUp("me@example.org");
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        ShadowChoreographer.setPaused(true);
        Robolectric.buildActivity(HomeActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(app).clearNextStartedActivities();

        // the call sounds play through Robolectric's media player, which needs to know each source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        ShadowZangiWrapper.ring(peer, "Peer", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        AvSession declined = AvSession.getActiveSession();
        Intent opened = shadowOf(app).getNextStartedActivity();
        CallingFragmentActivity screen = Robolectric.buildActivity(CallingFragmentActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof IncomingCallFragment);

        // the call notification's decline
        new CallActionReceiver().onReceive(app, new Intent(app, CallActionReceiver.class).putExtra("action_decline", true));
        assertTrue(waitFor(() -> AvSession.findSession(declined.getSessionId()) == null));
        assertTrue(waitFor(screen::isFinishing));

        // the next call is answered from the notification: the call screen opens on the call
        ShadowZangiWrapper.ring(peer, "Peer", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        AvSession answered = AvSession.getActiveSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        shadowOf(app).clearNextStartedActivities();
        new CallActionReceiver().onReceive(app, new Intent(app, CallActionReceiver.class).putExtra("action_answer", true));
        assertTrue(waitFor(() -> answered.getState() == CallSession.CallState.IN_CALL));
        Intent toCall = shadowOf(app).getNextStartedActivity();
        CallingFragmentActivity inCall = Robolectric.buildActivity(CallingFragmentActivity.class, toCall).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(inCall.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof InCallFragment);

        // the other side ends the call: the call screen closes
        assertTrue(ShadowZangiWrapper.remoteHangUp(answered.getSessionId()));
        assertTrue(waitFor(inCall::isFinishing));

        // the next call is answered by swiping the ringing screen's handle onto accept: the in-call
        // screen takes over, and its hang-up ends the call
        shadowOf(app).clearNextStartedActivities();
        ShadowZangiWrapper.ring(peer, "Peer", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        AvSession swiped = AvSession.getActiveSession();
        CallingFragmentActivity ringing = Robolectric.buildActivity(CallingFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View handle = ringing.findViewById(R.id.heart_beat);
        View accept = ringing.findViewById(R.id.accept);
        // the handle is ready once set in its place at the top
        assertTrue(waitFor(() -> handle.getX() > 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, handle.getX(), handle.getY(), 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, accept.getX(), accept.getY(), 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, accept.getX(), accept.getY(), 0));
        assertTrue(waitFor(() -> swiped.getState() == CallSession.CallState.IN_CALL
                && ringing.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof InCallFragment));
        ringing.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
        assertTrue(waitFor(() -> AvSession.getSessionCount() == 0 && ringing.isFinishing()));
    }
}
