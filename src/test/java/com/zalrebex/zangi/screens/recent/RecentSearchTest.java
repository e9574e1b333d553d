package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Typing in the calls tab's search narrows the list to the calls whose number holds the text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RecentSearchTest {

    @Test
    public void searchNarrowsTheList() {
        RecentTabs.signUp("recent.search@example.org");
        RecentTabs.storeCall("+37444444441", CallType.OUTGOING, 40, "search-1");
        RecentTabs.storeCall("+37455555552", CallType.INCOMING, 20, "search-2");
        HomeActivity activity = RecentTabs.openHome();
        ScreenTabRecent tab = RecentTabs.openCallsTab(activity);
        RecyclerView list = RecentTabs.list(tab);
        assertEquals(2, list.getAdapter().getItemCount());

        MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search_calls);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("5555", false);
        RecentTabs.waitFor(() -> list.getAdapter().getItemCount() == 1);
        RecentTabs.idle(1);

        assertEquals(1, list.getChildCount());
        assertEquals("+37455555552", ((RecentItemView) list.getChildAt(0)).getTvDisplayNumber().getText().toString());
    }
}
