package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.MainTabsAdapter;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start signed in, each of the five tabs opens its screen under its own title. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    /**
     * Runs even when the test fails, so the session flag is always cleared before the next test
     * signs in.
     */
    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void everyTabOpensUnderItsTitle() throws Exception {
        HomeActivity home = SignedInStart.openHome("ani.tabs", "home.tabs@example.org");
        TabLayout tabs = home.findViewById(R.id.tab_layout);
        ViewPager pager = home.findViewById(R.id.pager);
        MainTabsAdapter adapter = (MainTabsAdapter) pager.getAdapter();
        int[] titles = {R.string.indicator_messages, R.string.indicator_recent, R.string.title_members,
                R.string.sc_settings_settings};

        // Tab 0 is the start tab, so it is checked last, after leaving it; titles[tab - 1] pairs
        // tabs 1..4 with the four titles, e.g. tab 3 → title_members.
        for (int tab = 1; tab <= 4; tab++) {
            tabs.getTabAt(tab).select();
            // The lambda needs an effectively final copy of the loop counter.
            int position = tab;
            assertTrue(SignedInStart.waitFor(() -> {
                Fragment shown = adapter.getFragmentAt(position);
                // Checked in this order so getView() is only called on a fragment that exists and
                // is resumed.
                return shown != null && shown.isResumed() && shown.getView().isShown();
            }));
            assertEquals(position, pager.getCurrentItem());
            assertEquals(home.getString(titles[tab - 1]), String.valueOf(home.getSupportActionBar().getTitle()));
        }
        // Returning to tab 0 checks that its fragment is shown again once the other tabs have been
        // shown.
        tabs.getTabAt(0).select();
        assertTrue(SignedInStart.waitFor(() -> pager.getCurrentItem() == 0 && adapter.getFragmentAt(0).getView().isShown()));
    }
}
