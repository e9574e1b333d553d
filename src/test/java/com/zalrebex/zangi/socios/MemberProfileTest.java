package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment;
import com.zalrebex.zangi.socios.screens.SCContactTabAdapterItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a member found by the search shows that member's profile with the action to invite them. */
@RunWith(RobolectricTestRunner.class)
public class MemberProfileTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aFoundMemberOpensOnTheirProfile() throws Exception {
        HomeActivity home = SignedInStart.openHome("ani.profile", "member.profile@example.org");
        Intent next = openFound(home, "ani.profile");
        // BaseFragmentActivity hosts whichever fragment class the intent names, so the class is
        // checked on the intent itself.
        assertEquals(ContactProfileFragment.class, next.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        // setup() creates, starts and resumes the activity, so the hosted fragment's view exists
        // for the next line.
        BaseFragmentActivity profile = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        View page = profile.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();

        // the member's name, and for a member not yet in the contacts the invite action
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(page, "ani.profile") != null));
        assertNotNull(SignedInStart.findText(page, profile.getString(R.string.invite)));
    }

    /**
     * Finds the member by nickname in the member search of the home's contacts tab and taps the
     * result: the screen it starts.
     */
    static Intent openFound(HomeActivity home, String nickname) {
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(3).select();
        View tabs = home.findViewById(R.id.pager);
        // The contacts tab fills its list after it is selected, so the row is waited for rather
        // than looked up once.
        assertTrue(SignedInStart.waitFor(() -> findRow(tabs, 12) != null));
        // Looked up again because the wait's lambda cannot hand its result out.
        findRow(tabs, 12).performClick();
        // Robolectric only records started intents, so the screen the row asks for is built here
        // from that intent.
        BaseFragmentActivity search = Robolectric.buildActivity(BaseFragmentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The options menu exists only once the activity has created it, and findItem needs it.
        assertTrue(SignedInStart.waitFor(() -> shadowOf(search).getOptionsMenu() != null));
        // The item with this id must have a SearchView as its action view, or the cast below
        // fails.
        MenuItem item = shadowOf(search).getOptionsMenu().findItem(1995);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(nickname, false);
        View results = search.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(results, nickname) != null));

        View row = SignedInStart.findText(results, nickname);
        // The name's text has no listener of its own. Precondition: some ancestor does, or the
        // climb runs off the view tree.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // peek rather than get, so the wait leaves the intent to be returned below.
        assertTrue(SignedInStart.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The contacts list's row of this view type (12: the contact-request row), or null. */
    static View findRow(View view, int viewType) {
        // Depth first, in child order: the first matching row wins, and null means none is in the
        // tree.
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
