package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.api2.BadgeManager;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Stored calls on the calls tab: newest first, the missed one marked in the missed colour, and the
 * tab's badge counting the missed call until the tab is opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RecentTabListTest {

    @Test
    public void storedCallsAreListedNewestFirstWithTheMissedOneMarked() {
        RecentTabs.signUp("recent.list@example.org");
        // Ended 50, 30 and 10 minutes before the reference time, so newest first the list reads
        // ...3333, ...2222, ...1111.
        RecentTabs.storeCall("+37411111111", CallType.OUTGOING, 50, "list-1");
        RecentTabs.storeCall("+37422222222", CallType.MISSED, 30, "list-2");
        RecentTabs.storeCall("+37433333333", CallType.INCOMING, 10, "list-3");

        HomeActivity activity = RecentTabs.openHome();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        View callsTab = tabs.getTabAt(2).getCustomView();
        // The third child of the tab's custom view is its badge.
        TextView badge = (TextView) ((ViewGroup) callsTab).getChildAt(2);
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Only the missed call counts.
        assertEquals("1", badge.getText().toString());

        RecyclerView list = RecentTabs.list(RecentTabs.openCallsTab(activity));
        // Three different numbers, so three rows.
        assertEquals(3, list.getChildCount());
        assertRow(list, 0, "+37433333333", "Incoming");
        assertRow(list, 1, "+37422222222", "Missed");
        assertRow(list, 2, "+37411111111", "Outgoing");
        // The status text sits in the view named for the call count, and a missed call colours it.
        TextView missed = ((RecentItemView) list.getChildAt(1)).getTvRecentCallCount();
        assertEquals(ContextCompat.getColor(activity, R.color.screen_recent_missed_text_color), missed.getCurrentTextColor());
        // opening the tab counts the missed call as seen
        assertEquals(0, BadgeManager.INSTANCE.getBadgeCount());
        assertEquals(View.GONE, badge.getVisibility());
    }

    private static void assertRow(RecyclerView list, int position, String number, String status) {
        RecentItemView row = (RecentItemView) list.getChildAt(position);
        assertEquals(number, row.getTvDisplayNumber().getText().toString());
        assertEquals(status, row.getTvRecentCallCount().getText().toString());
    }
}
