package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.screens.SCContactTabAdapterItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the contacts tab's "Contact request" row the member search opens; a search for a stored
 * member's name lists it, one for a name nobody has shows no results.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberSearchTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSearchFindsAStoredMemberAndNotAnUnknownName() throws Exception {
        HomeActivity home = SignedInStart.openHome("ani.search", "member.search@example.org");
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        View tabs = home.findViewById(R.id.pager);
        assertTrue(SignedInStart.waitFor(() -> findRow(tabs, 12) != null));
        View row = findRow(tabs, 12);
        row.performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        assertTrue(SignedInStart.waitFor(() -> shadowOf(screen).getOptionsMenu() != null));
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem item = menu.findItem(1995);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // the found members show in the search screen's lists, apart from the query in the toolbar
        View window = screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();

        search.setQuery("ani.search", false);
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(window, "ani.search") != null));

        search.setQuery("nobody by this name", false);
        // the results bar (shown with the advanced search) counts none, and the list shows no member
        String noResults = screen.getString(R.string.sc_search_recult) + " ( 0 )";
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(window, noResults, false) != null
                && SignedInStart.findText(window, "ani.search") == null));
    }

    /** The contacts list's row of this view type (12: the contact-request row), or null. */
    private static View findRow(View view, int viewType) {
        if (view instanceof SCContactTabAdapterItem && ((SCContactTabAdapterItem) view).getViewType() == viewType) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), viewType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
