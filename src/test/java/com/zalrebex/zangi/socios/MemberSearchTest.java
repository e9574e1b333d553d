package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.components.ZCollectionItemView;
import com.zalrebex.zangi.socios.screens.SCAdvancesSearchScreen;
import com.zalrebex.zangi.socios.screens.SCContactTabAdapterItem;
import com.zalrebex.zangi.socios.screens.SCSearchScreen;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the contacts tab's "Contact request" row the member search opens; a search for a stored
 * member's name lists it, one for a name nobody has shows no results; an advanced search lists the
 * members whose profile has the picked gender and objective.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberSearchTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSearchFindsAStoredMemberAndNotAnUnknownName() throws Exception {
        BaseFragmentActivity screen = openSearch(SignedInStart.openHome("ani.search", "member.search@example.org"));
        Menu menu = shadowOf(screen).getOptionsMenu();
        // The item with this id must carry a SearchView, as cast on the next line.
        MenuItem item = menu.findItem(1995);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // the found members show in the search screen's lists, apart from the query in the toolbar
        View window = screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();

        // Searching for the signed-in member's own nickname makes that member the stored one the
        // search must find.
        search.setQuery("ani.search", false);
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(window, "ani.search") != null));

        search.setQuery("nobody by this name", false);
        // the results bar (shown with the advanced search) counts none, and the list shows no member
        String noResults = screen.getString(R.string.sc_search_recult) + " ( 0 )";
        // Both must hold: a count of 0 alone could pass while the first query's hit is still
        // listed.
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(window, noResults, false) != null
                && SignedInStart.findText(window, "ani.search") == null));
    }

    @Test
    public void anAdvancedSearchListsTheMembersOfThePickedGenderAndObjective() throws Exception {
        // Two more members give the advanced search some to leave out: bob for his gender, cat for
        // her objective.
        SignedInStart.signUpMember("bob.adv");
        SignedInStart.signUpMember("cat.adv");
        BaseFragmentActivity screen = openSearch(SignedInStart.openHome("ani.adv", "member.advanced@example.org"));
        // the members' profiles: gender 0 man, 1 woman; offer ids as the objectives' (1 loans, 2 career)
        ServerStandIn.setProfile("ani.adv", "{\"user\":{\"gender\":{\"ids\":[1]},\"offer\":{\"ids\":[1]}}}");
        ServerStandIn.setProfile("bob.adv", "{\"user\":{\"gender\":{\"ids\":[0]},\"offer\":{\"ids\":[1]}}}");
        ServerStandIn.setProfile("cat.adv", "{\"user\":{\"gender\":{\"ids\":[1]},\"offer\":{\"ids\":[2]}}}");
        // The fragment's root view is the search screen itself.
        SCSearchScreen search = (SCSearchScreen) screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        search.getAdvacesSearchText().performClick();
        SCAdvancesSearchScreen panel = search.getAdvacesSearchUi();
        TextView results = search.getGeneralSearchUi().getResult();

        // each pick searches again; each step waits for its own answer
        panel.getTabs().getTabAt(1).select();
        // The text before the pick, so the wait can tell the new answer from the old one.
        CharSequence before = results.getText().toString();
        tap(panel.getProfilePage(), screen.getString(R.string.sc_gender));
        // Tapping the gender tile searches again and shows the gender choices, so both are waited
        // for before tapping "woman".
        assertTrue(SignedInStart.waitFor(() -> !before.equals(results.getText().toString())
                && SignedInStart.findText(panel.getProfilePage(), screen.getString(R.string.sc_woman_text)) != null));
        tap(panel.getProfilePage(), screen.getString(R.string.sc_woman_text));
        String result = screen.getString(R.string.sc_search_recult);
        // Woman picked: ani and cat match, bob does not.
        assertTrue(SignedInStart.waitFor(() -> (result + " ( 2 )").contentEquals(results.getText())));
        panel.getTabs().getTabAt(2).select();
        View offering = panel.getObjectivesPage().getMembersOfferingRecyclerView();
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(offering, screen.getString(R.string.sc_loans)) != null));
        tap(offering, screen.getString(R.string.sc_loans));
        // Loans added: only ani is both a woman and offering loans.
        assertTrue(SignedInStart.waitFor(() -> (result + " ( 1 )").contentEquals(results.getText())));

        // the results bar shows the list: the woman offering loans only
        results.performClick();
        // Clicking the results bar shows the list that the counts describe.
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(search, "ani.adv") != null));
        assertNull(SignedInStart.findText(search, "bob.adv"));
        assertNull(SignedInStart.findText(search, "cat.adv"));
    }


    /** Opens the member search from the contacts tab's "Contact request" row. */
    private static BaseFragmentActivity openSearch(HomeActivity home) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        View tabs = home.findViewById(R.id.pager);
        assertTrue(SignedInStart.waitFor(() -> findRow(tabs, 12) != null));
        findRow(tabs, 12).performClick();
        // get consumes the intent, so a later read sees only screens started after this one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        assertTrue(SignedInStart.waitFor(() -> shadowOf(screen).getOptionsMenu() != null));
        return screen;
    }

    /** Taps the tile of this name in a page of the advanced search. */
    private static void tap(View page, String name) {
        View tile = SignedInStart.findText(page, name);
        // Precondition: the name's text sits inside a ZCollectionItemView, which is the view that
        // takes the click.
        while (!(tile instanceof ZCollectionItemView)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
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
