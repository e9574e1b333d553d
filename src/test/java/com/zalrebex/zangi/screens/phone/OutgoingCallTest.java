package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.signal.CallSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.recent.RecentTabs;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * A signed-in user calls another account back from the calls tab of the home screen: the call
 * screen opens on the outgoing call and follows the engine's ringing and answer; in the call,
 * mute, hold, speaker and a keypad digit act on it (the digit reaches the engine), another call
 * meanwhile is refused, and once hung up it is in recents. The microphone's audio reaches the
 * engine until muted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class OutgoingCallTest {

    @Test
    public void callingAContactOpensTheOutgoingScreenAndFollowsTheCall() {
        String callee = signUpCallerOf("callee@example.org", "caller@example.org");
        Application app = RuntimeEnvironment.getApplication();

        RecentTabs.storeCall("+" + callee, CallType.INCOMING, 20, "earlier");
        RecyclerView calls = openCallsList();
        CallingFragmentActivity screen = callBackFirst(calls);
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        assertTrue(shown instanceof OutgoingCallScreen);
        AvSession session = AvSession.getCurrentSession();
        assertTrue(waitFor(() -> session.getRingState() == CallSession.RingState.RINGING));
        assertEquals(screen.getString(R.string.ringing_txt),
                ((TextView) shown.getView().findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        // answered: the in-call screen takes over
        assertTrue(waitFor(() -> session.getState() == CallSession.CallState.IN_CALL
                && screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof InCallFragment));
        InCallFragment inCall = (InCallFragment) screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout);
        View controls = inCall.getView();
        // the microphone's audio reaches the engine until muted
        assertTrue(waitFor(() -> ShadowZangiWrapper.audioFramesSent() > 0));
        controls.findViewById(R.id.video_phone_mute).performClick();
        long sent = ShadowZangiWrapper.audioFramesSent();
        sleep(300);
        assertTrue(ShadowZangiWrapper.audioFramesSent() <= sent + 1);
        controls.findViewById(R.id.video_phone_hold).performClick();
        controls.findViewById(R.id.video_phone_speaker).performClick();
        controls.findViewById(R.id.video_phone_keypad).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(session.isAudioEnabled());
        assertTrue(session.isOutgoing()); // the session's local-hold flag
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        KeypadBottomSheet keypad = (KeypadBottomSheet) screen.getSupportFragmentManager().findFragmentByTag(" Keypad BottomSheet ");
        keypad.getView().findViewById(R.id.button5).performClick();
        assertEquals("5", ((TextView) keypad.getView().findViewById(R.id.screen_tab_dialer_editText_number)).getText().toString());
        assertEquals("5", ShadowZangiWrapper.dtmfSent(session.getSessionId()));

        // another call while in this one is refused
        calls.getChildAt(0).performClick();
        assertEquals(app.getString(R.string.is_on_anoter_call), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AvSession.getSessionCount());

        // back on the home screen during the call, then away again: it leaves without a crash
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(HomeActivity.getInstance());
        instrumentation.callActivityOnResume(HomeActivity.getInstance());
        instrumentation.callActivityOnPause(HomeActivity.getInstance());

        // hung up: the call is in recents, ending when it was hung up
        long hungUp = System.currentTimeMillis();
        controls.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
        assertTrue(waitFor(() -> AvSession.getSessionCount() == 0));
        List<RecentCall> recents = ZangiEngine.getInstance().getTransportService().getRecentHistory();
        assertEquals(2, recents.size());
        assertTrue(recents.stream().anyMatch(call -> call.getType() == CallType.OUTGOING
                && ("+" + callee).equals(call.getJid()) && call.getEndTime() >= hungUp));
    }

    /** The launcher opens the signed-in user's home; its calls tab's list, once it shows rows. */
    static RecyclerView openCallsList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        ShadowChoreographer.setPaused(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return RecentTabs.list(RecentTabs.openCallsTab(home));
    }

    /** A tap on the list's first call calls back: the call screen that the tap starts. */
    static CallingFragmentActivity callBackFirst(RecyclerView calls) {
        calls.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CallingFragmentActivity screen = Robolectric.buildActivity(CallingFragmentActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return screen;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The callee signs up, then the caller, whose engine starts and connects, ready to call; returns the callee's username. */
    static String signUpCallerOf(String calleeEmail, String callerEmail) {
        String callee = SignedInSession.signUp(calleeEmail).getUsername();
        String caller = SignedInSession.signUp(callerEmail).getUsername();
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        // the name the user gave at sign-up, sent along with each call
        ZangiEngine.getInstance().getZangiProfileService().setValue(caller, "Caller");
        // the call sounds play through Robolectric's media player, which needs to know each source
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        return callee;
    }
}
