/*
 * The first test starts the engine and waits for presence before ringing. It rings a number and
 * has the caller hang up unanswered, then reads the notification posted under one fixed id. A
 * second miss must update that same notification. Replaying the notification's content intent
 * through NavigationManagerActivity must start HomeActivity on tab 2, whose calls list then grows
 * by one on a third miss. The splash tests read the tab extra of the activity the splash starts.
 * The group test stores a missed group call directly and reads the title.
 */
package com.zalrebex.zangi.screens.recent;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.services.impl.RecentCallsManager;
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
 * is open shows in its list; a missed group call is notified under its own title. The splash screen opens the
 * tab of each notification once, not again when the user comes back to it.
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
        // Gives every data source default media info, so any MediaPlayer the incoming call
        // prepares works under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // ring returns the call id that remoteHangUp ends; waiting for the active session first
        // makes the hang-up land on a ringing call.
        String callId = ShadowZangiWrapper.ring("37400000011", "Caller", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        assertTrue(ShadowZangiWrapper.remoteHangUp(callId));
        // The missed-call notification is read by its fixed id; later misses must update this same
        // id rather than add new ones.
        assertTrue(waitFor(() -> shadowOf(manager).getNotification(19833899) != null));
        Notification missed = shadowOf(manager).getNotification(19833899);
        // The caller rang as plain digits; the notification text shows the number with a leading
        // plus.
        assertEquals("+37400000011", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TEXT)));
        miss("37400000012");
        // Only the leading count is checked; the rest of the ticker comes from resources.
        assertTrue(waitFor(() -> String.valueOf(shadowOf(manager).getNotification(19833899).tickerText).startsWith("2 ")));
        missed = shadowOf(manager).getNotification(19833899);

        // Drops earlier starts, so the next started activity read is the one caused by the tap.
        shadowOf(app).clearNextStartedActivities();
        // getSavedIntent returns the intent the PendingIntent wraps; building the navigation
        // activity with it replays the tap.
        Intent tap = shadowOf(missed.contentIntent).getSavedIntent();
        Robolectric.buildActivity(NavigationManagerActivity.class, tap).setup();
        RecentTabs.idle(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        HomeActivity recents = Robolectric.buildActivity(HomeActivity.class, opened).setup().get();
        RecentTabs.idle(1);
        TabLayout tabs = recents.findViewById(R.id.tab_layout);
        // The notification's tap must select tab position 2.
        assertEquals(2, tabs.getSelectedTabPosition());
        RecyclerView list = RecentTabs.list(RecentTabs.openCallsTab(recents));
        // Row count taken before the third miss; afterwards the list must hold exactly one more.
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
        // The tab travels as an int extra on the started activity; -1 is the fallback, so a
        // missing extra fails the check.
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", -1));

        // A new intent delivered while paused, as a second notification tap would reach the
        // running splash; its tab 3 must win over the first intent's 2.
        splash.pause().newIntent(new Intent().putExtra(AppConstants.zangiActionName, NavigationManagerSplashActivity.ACTION_SHOW_CONTSHARE_SCREEN)).resume();
        assertEquals(3, shadowOf(app).getNextStartedActivity().getIntExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", -1));
    }

    @Test
    public void comingBackToTheSplashScreenDoesNotOpenTheTabAgain() {
        RecentTabs.signUp("recent.splash.back@example.org");
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<NavigationManagerSplashActivity> splash = Robolectric.buildActivity(NavigationManagerSplashActivity.class,
                new Intent().putExtra(AppConstants.zangiActionName, NavigationManagerSplashActivity.ACTION_SHOW_MISSED_CALL)).setup();
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", -1));

        // back from the opened screen
        splash.pause().stop().restart().start().resume();
        // Coming back through stop and restart starts nothing, so each intent opens its tab only
        // once.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMissedGroupCallIsNotified() {
        RecentTabs.signUp("recent.missed.group@example.org");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // as the call session stores a group call that ended unanswered
        ZangiGroup group = new ZangiGroup();
        group.setFiledName("Hiking");
        group.setFiledUid("hiking-uid");
        RecentCall call = new RecentCall();
        call.setNote("+37400000021");
        call.setGroup(group);
        call.setType(CallType.MISSED_GROUP_CALL);
        call.setExtra("group-missed-1");
        // Storing the call is enough to raise the notification; this test never starts the engine.
        assertTrue(RecentCallsManager.getInstance().updateRecent(call, true, null));
        RecentTabs.idle(1);
        Notification missed = shadowOf(manager).getNotification(19833899);
        // The title is the generic conference text, not the group's name.
        assertEquals("Missed Conference call", String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TITLE)));
    }

    private static void miss(String caller) {
        String callId = ShadowZangiWrapper.ring(caller, "Caller", false);
        assertTrue(waitFor(() -> AvSession.getActiveSession() != null));
        // Waits for the session to end as well, so the next ring starts with no active call.
        assertTrue(ShadowZangiWrapper.remoteHangUp(callId));
        assertTrue(waitFor(() -> AvSession.getActiveSession() == null));
    }
}
