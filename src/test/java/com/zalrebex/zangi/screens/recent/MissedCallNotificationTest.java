package com.zalrebex.zangi.screens.recent;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NavigationManagerActivity;
import com.zalrebex.zangi.NavigationManagerSplashActivity;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * A call that the caller ends before it is answered: its notification opens the home screen on the calls tab;
 * a second one while the first is unread turns it into the count of missed calls; one missed while the calls tab
 * is open shows in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest {

    @Test
    public void aMissedCallIsNotifiedAndItsNotificationOpensRecents() {
        RecentTabs.signUp("recent.missed@example.org");
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));
        HomeActivity home = RecentTabs.openHome();
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        String callId = ShadowZangiWrapper.ring("37400000011", "Caller", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        assertTrue(ShadowZangiWrapper.remoteHangUp(callId));
        assertTrue(waitFor(() -> shadowOf(manager).getNotification(19833899) != null));
        Notification missed = shadowOf(manager).getNotification(19833899);
        assertEquals("+37400000011", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        miss("37400000012");
        assertTrue(waitFor(() -> String.valueOf(shadowOf(manager).getNotification(19833899).tickerText).startsWith("2 ")));
        missed = shadowOf(manager).getNotification(19833899);

        shadowOf(app).clearNextStartedActivities();
        Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NavigationManagerActivity.class, tap).setup();
        RecentTabs.idle(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        HomeActivity recents = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
        RecentTabs.idle(1);
        TabLayout tabs = recents.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getSelectedTabPosition());
        RecyclerView list = RecentTabs.list(RecentTabs.openCallsTab(recents));
        int rows = list.getAdapter().getItemCount();
        miss("37400000013");
        RecentTabs.waitFor(() -> list.getAdapter().getItemCount() == rows + 1);
    }

    @Test
    public void aSecondNotificationOnTheSplashScreenOpensItsOwnTab() {
        RecentTabs.signUp("recent.splash@example.org");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<NavigationManagerSplashActivity> splash = Robolectric.buildActivity(NavigationManagerSplashActivity.class,
                new Intent().putExtra(AppConstants.zangiActionName, NavigationManagerSplashActivity.ACTION_SHOW_MISSED_CALL)).setup();
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", -1));

        splash.pause().newIntent(new Intent().putExtra(AppConstants.zangiActionName, NavigationManagerSplashActivity.ACTION_SHOW_CONTSHARE_SCREEN)).resume();
        assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", -1));
    }

    private static void miss(String caller) {
        String callId = ShadowZangiWrapper.ring(caller, "Caller", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        assertTrue(ShadowZangiWrapper.remoteHangUp(callId));
        assertTrue(waitFor(() -> AvSession.getActiveSession() == null));
    }
}
