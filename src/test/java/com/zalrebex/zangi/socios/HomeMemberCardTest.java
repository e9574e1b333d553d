/*
 * Checks that a member shown in the home feed opens a card that leads on to that member's profile
 * or to storing them as a contact. Each test signs in with its own account, selects the first tab,
 * and searches the pager's view tree for a shown member view with a non-empty name. It then taps
 * that view and works with the dialog that Robolectric last recorded. One test follows "go to
 * profile" to the started intent, builds the profile activity from it, and waits for the name
 * there. The other taps add-contact, then send on the next dialog, and reads the stored contact.
 */
package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.SignedInChat;
import com.zalrebex.zangi.socios.components.SCHomeMemberDialog;
import com.zalrebex.zangi.socios.components.ScHomeScreenMembersView;
import com.zalrebex.zangi.socios.components.ScInviteCustomDialog;
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A member in the home feed opens a card with the member's name; its "go to profile" opens the
 * member's profile.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMemberCardTest {

    /**
     * JUnit runs this after every test, passed or failed, so the session's continue flag is reset
     * even when an assertion ends a test early.
     */
    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aFeedMembersCardLeadsToTheirProfile() throws Exception {
        // Each test passes its own user name and email pair.
        HomeActivity home = SignedInStart.openHome("ani.card", "home.card@example.org");
        // the home opens on the tab last chosen (kept for the app's run), here the first
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        View feed = home.findViewById(R.id.pager);
        // The feed fills in over time, so the search is retried through SignedInStart.waitFor; the
        // assertion fails if no shown, named member card ever turns up.
        assertTrue(SignedInStart.waitFor(() -> namedMember(feed) != null));
        View member = namedMember(feed);
        // the first member card on screen that bears a name
        String name = String.valueOf(((ScHomeScreenMembersView) member).getUserName().getText());
        member.performClick();

        // ShadowDialog keeps the most recently shown dialog, so the card counts as open once this
        // is non-null.
        assertTrue(SignedInStart.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog card = ShadowDialog.getLatestDialog();
        View cardView = card.getWindow().getDecorView();
        // The card must show exactly the text read from the member view's name field before the
        // tap.
        assertNotNull(SignedInStart.findText(cardView, name));
        View goToProfile = SignedInStart.findText(cardView, home.getString(R.string.sc_go_to_profile));
        goToProfile.performClick();

        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below still
        // takes it.
        assertTrue(SignedInStart.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The intent must name ContactProfileFragment in its FRAGMENT_NAME extra, the extra that
        // the profile screen reads.
        assertEquals(ContactProfileFragment.class, next.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        // setup() takes the activity through create, start and resume, so the fragment in
        // main_layout_general has a view to search.
        BaseFragmentActivity profile = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        View page = profile.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        // The profile page may fill in after the activity is up, so the member's name is waited
        // for rather than checked once.
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(page, name) != null));
    }

    @Test
    public void aMemberAddedFromHerCardIsStoredUnderHerNickname() throws Exception {
        HomeActivity home = SignedInStart.openHome("ani.added", "home.added@example.org");
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(0).select();
        View feed = home.findViewById(R.id.pager);
        assertTrue(SignedInStart.waitFor(() -> namedMember(feed) != null));
        ScHomeScreenMembersView member = (ScHomeScreenMembersView) namedMember(feed);
        String name = String.valueOf(member.getUserName().getText());
        member.performClick();
        assertTrue(SignedInStart.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog card = ShadowDialog.getLatestDialog();
        SignedInChat.find(card.getWindow().getDecorView(), SCHomeMemberDialog.class).getAddContactBtn().performClick();
        // The invite dialog is detected by reference: the latest dialog must be a different object
        // from the card.
        assertTrue(SignedInStart.waitFor(() -> ShadowDialog.getLatestDialog() != card));
        SignedInChat.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ScInviteCustomDialog.class).getSend().performClick();

        // Only the first entry of the contact list is checked, so the test relies on the newly
        // added member being at index 0.
        ZangiContact added = NotificationHelper.getInstance().getTransportService().getAllContactsList().get(0);
        assertEquals(name, added.getName());
    }

    /**
     * Depth-first search in child order that returns the first ScHomeScreenMembersView that is
     * shown and whose name text is non-empty. A member view that fails the check is still searched
     * into as a ViewGroup. The result is null when nothing in the tree matches.
     */
    private static View namedMember(View view) {
        if (view instanceof ScHomeScreenMembersView && view.isShown()
                && ((ScHomeScreenMembersView) view).getUserName().getText().length() > 0) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = namedMember(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
