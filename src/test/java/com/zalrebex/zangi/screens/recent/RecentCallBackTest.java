package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.UnavailableCallScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A tap on a call calls the number back: an outgoing session to it and the call screen, which
 * shows the unavailable screen when the number is not on the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RecentCallBackTest {

    @Test
    public void callBackOpensTheOutgoingCallScreen() {
        RecentTabs.signUp("recent.callback@example.org");
        // after a sign-in the registration screens start the engine, which places the call
        Engine.getInstance().startEngine();
        // A number with no account, so calling it back ends on the unavailable screen.
        RecentTabs.storeCall("+37488888881", CallType.INCOMING, 20, "callback-1");
        HomeActivity activity = RecentTabs.openHome();
        // Robolectric denies runtime permissions until they are granted; the call is placed with
        // the microphone allowed.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the host's media player knows no sound files: the call sounds play as silent clips
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        RecyclerView list = RecentTabs.list(RecentTabs.openCallsTab(activity));

        // The only stored call is row 0.
        list.getChildAt(0).performClick();
        RecentTabs.idle(1);

        // The row starts the call screen. Robolectric only records it, so it is built below from
        // the same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(CallingFragmentActivity.class.getName(), started.getComponent().getClassName());
        // the number has no account: the engine ends the call and the screen tells it is not on the app
        CallingFragmentActivity screen = Robolectric.buildActivity(CallingFragmentActivity.class, started).setup().get();
        RecentTabs.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout) instanceof UnavailableCallScreen);
        // The engine has already ended the outgoing call.
        assertEquals(0, AvSession.getSessionCount());
        View shown = screen.getSupportFragmentManager().findFragmentById(R.id.drawer_layout).getView();
        assertEquals(screen.getString(R.string.not_zangi_user),
                ((TextView) shown.findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        // Hanging up on the unavailable screen finishes the call screen.
        shown.findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        RecentTabs.waitFor(screen::isFinishing);
    }
}
