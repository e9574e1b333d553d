package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.recent.RecentTabs;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A signed-in user calls back, from the calls tab of the home screen, a number not on the app: the
 * unavailable screen shows. A member's call meanwhile opens its own call screen (the unavailable
 * one closes) and, hung up by the caller, is a missed call in recents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class UnavailableCallTest {

    @Test
    public void aCallInWhileTheUnavailableScreenShowsIsMissedWhenTheCallerHangsUp() {
        String member = OutgoingCallTest.signUpCallerOf("unavailable.member@example.org", "unavailable.caller@example.org");
        Application app = RuntimeEnvironment.getApplication();
        // The only stored call, so the first row called back is this number, which has no account.
        RecentTabs.storeCall("+37488888882", CallType.INCOMING, 20, "earlier");
        CallingFragmentActivity screen = OutgoingCallTest.callBackFirst(OutgoingCallTest.openCallsList());
        // The engine ends the outgoing call itself for a number not on the app, so no session is
        // left while the unavailable screen shows.
        assertTrue(waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof UnavailableCallScreen
                && AvSession.getSessionCount() == 0));

        // a member calls in: the unavailable screen closes and a call screen opens on the incoming call
        shadowOf(app).clearNextStartedActivities();
        // Started activities were cleared just before, so the one peeked next is the call screen
        // opened for this ring.
        ShadowZangiWrapper.ring(member, "Member", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null && shadowOf(app).peekNextStartedActivity() != null));
        // Kept before the hang-up, because afterwards no session is active, yet its id is needed
        // to end it.
        AvSession ringing = AvSession.getActiveSession();
        assertTrue(screen.isFinishing());
        // Robolectric records started activities without running them, so the call screen is built
        // from its intent.
        CallingFragmentActivity incoming = Robolectric.buildActivity(CallingFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> incoming.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof IncomingCallFragment));

        // the caller hangs up: its call screen closes and the call is in recents as missed
        assertTrue(ShadowZangiWrapper.remoteHangUp(ringing.getSessionId()));
        assertTrue(waitFor(() -> AvSession.getSessionCount() == 0 && incoming.isFinishing()));
        // The member's call is stored under its number with a leading "+".
        assertTrue(ZangiEngine.getInstance().getTransportService().getRecentHistory().stream()
                .anyMatch(call -> call.getType() == CallType.MISSED && ("+" + member).equals(call.getJid())));
    }
}
