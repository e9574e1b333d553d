package com.zalrebex.zangi.screens.phone;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.recent.RecentTabs;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed-in user calls back, from the calls tab of the home screen, an account that is in a call
 * of its own: the call screen turns to the busy screen, which stays until the user closes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class BusyCallTest {

    @Test
    public void callingACalleeInAnotherCallShowsTheBusyScreen() {
        String callee = OutgoingCallTest.signUpCallerOf("busy.callee@example.org", "busy.caller@example.org");
        ShadowZangiWrapper.inOtherCall(callee, true);
        RecentTabs.storeCall("+" + callee, CallType.INCOMING, 20, "earlier");
        CallingFragmentActivity screen = OutgoingCallTest.callBackFirst(OutgoingCallTest.openCallsList());
        assertTrue(waitFor(screen::isBusyScreen));
        assertEquals(0, AvSession.getSessionCount());
        View busy = screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout).getView();
        assertEquals(screen.getString(R.string.user_busy),
                ((TextView) busy.findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        busy.findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        assertTrue(waitFor(screen::isFinishing));
    }
}
