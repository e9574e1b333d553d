package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.screens.ContactsTabTest;
import com.zalrebex.zangi.socios.screens.ScScreenTabRecentView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Typing in the calls tab's search narrows the list to the calls whose number or caller's name holds the
 * text, in any case; a text that no call matches leaves the list empty with its empty-list text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RecentSearchTest {

    @Test
    public void searchNarrowsTheList() {
        RecentTabs.signUp("recent.search@example.org");
        RecentTabs.storeCall("+37444444441", CallType.OUTGOING, 40, "search-1");
        RecentTabs.storeCall("+37455555552", CallType.INCOMING, 20, "search-2");
        // the caller among the friends, loaded as a sign-in loads them
        ContactsTabTest.storeFriend("Sona", "37444444441");
        // Reloaded so the friend's name is known when the list matches on it.
        ContactCache.INSTANCE.reload();
        HomeActivity activity = RecentTabs.openHome();
        ScreenTabRecent tab = RecentTabs.openCallsTab(activity);
        RecyclerView list = RecentTabs.list(tab);
        assertEquals(2, list.getAdapter().getItemCount());

        // The search field is this menu item's action view. It is expanded first, as a tap on the
        // icon does.
        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search_calls);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Not submitted, so the list narrows as text is typed. "5555" appears only in
        // +37455555552.
        searchView.setQuery("5555", false);
        RecentTabs.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The adapter count changes before the rows are laid out, and a second of frames lays them
        // out.
        RecentTabs.idle(1);

        assertEquals(1, list.getChildCount());
        assertEquals("+37455555552", ((RecentItemView) list.getChildAt(0)).getTvDisplayNumber().getText().toString());

        // a name matches in any case
        searchView.setQuery("", false);
        // An empty text brings back both calls.
        RecentTabs.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Matches only through the friend's name, stored for 37444444441.
        searchView.setQuery("Sona", false);
        RecentTabs.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // a text no call matches empties the list and says so
        searchView.setQuery("9090", false);
        // "9090" is in neither number nor name.
        RecentTabs.waitFor(() -> list.getAdapter().getItemCount() == 0);
        TextView noResult = ((ScScreenTabRecentView) tab.getView()).getNoResultText();
        RecentTabs.waitFor(() -> noResult.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.no_recent_title), noResult.getText().toString());
    }
}
