package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.model.recent.RecentCall;
import com.zalrebex.zangi.core.services.impl.RecentCallsManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.ImageLoader;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * The way to the calls tab for the recent-calls tests: an account signed up at the server stand-in,
 * calls stored as the call screens store them, and the home screen on its calls tab.
 */
public final class RecentTabs {

    private RecentTabs() {
    }

    static void signUp(String email) {
        SignedInSession.signUp(email);
        // tests in one JVM share the app's singletons and its open database: start from no calls
        for (RecentCall call : RecentCallsManager.getInstance().getRecentCalls()) {
            // Removed by call id, passed as a string.
            RecentCallsManager.getInstance().removeRecent(String.valueOf(call.getCallId()));
        }
        // The badge is reset too, so badge counts in a test start at zero.
        BadgeManager.INSTANCE.setBadgeCount(0);
    }

    /**
     * Stores a call that ended minutesAgo minutes before noon today (calls of one day, as rows are
     * split by day), as the call screens do when a call ends.
     */
    public static void storeCall(String number, CallType type, int minutesAgo, String callId) {
        // Only the hour is set, so minutes, seconds and millis stay those of now. At 09:17:05, a
        // minutesAgo of 20 gives an end of 11:57:05 and a start of 11:56:05.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // The long factor keeps minutesAgo * 60000 from overflowing int.
        long end = noon.getTimeInMillis() - minutesAgo * 60_000L;
        RecentCall call = new RecentCall();
        call.setNote(number);
        call.setType(type);
        call.setStartTime(end - 60_000L);
        call.setEndTime(end);
        call.setExtra(callId);
        call.setMissed(type == CallType.MISSED);
        // Fails the test if the call was not stored.
        assertTrue(RecentCallsManager.getInstance().updateRecent(call, false, null));
    }

    /** Starts the home screen; the tab views lay themselves out on every frame, so frames are paced. */
    static HomeActivity openHome() {
        // as after a fresh start, the home screen opens on its first tab (an earlier test may have left the calls tab)
        NotificationHelper.getInstance().getAudioHelper().getLaunchBundle()
                .putInt("com.zalrebex.sociosnetwork.CURRENT_TAB_POSITION", 0);
        // Paused frames run only as the main looper's clock is advanced, by idle and waitFor.
        ShadowChoreographer.setPaused(true);
        // the image cache that the launcher sets up when the app starts
        ImageLoader.initCache(Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager(), 0.05f);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1);
        return activity;
    }

    /** Selects the calls tab as a tap on it does, and waits until its list shows rows. */
    public static ScreenTabRecent openCallsTab(HomeActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Index 2 is the calls tab.
        tabs.getTabAt(2).select();
        idle(2);
        ScreenTabRecent tab = null;
        // Keeps the last ScreenTabRecent found. If none is found, tab stays null and list throws.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScreenTabRecent) {
                tab = (ScreenTabRecent) fragment;
            }
        }
        RecyclerView list = list(tab);
        // Needs at least one stored call, since an empty list fails after waitFor's ten seconds.
        waitFor(() -> list.getChildCount() > 0);
        return tab;
    }

    public static RecyclerView list(ScreenTabRecent tab) {
        return tab.getView().findViewById(R.id.recycler_view_tab_recent);
    }

    /**
     * Advances the main looper's clock and runs what falls due; no real time passes.
     */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the app's frames until the condition holds (work off the main thread takes real time). */
    static void waitFor(BooleanSupplier condition) {
        // Allows ten seconds of real time. Each round moves the main looper 100 ms and sleeps 20
        // ms so other threads can work.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        // Fails when the deadline passes with the condition still false.
        assertTrue(condition.getAsBoolean());
    }
}
