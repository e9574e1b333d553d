package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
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

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aFeedMembersCardLeadsToTheirProfile() throws Exception {
        HomeActivity home = SignedInStart.openHome("ani.card", "home.card@example.org");
        View feed = home.findViewById(R.id.pager);
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(feed, "ani.card") != null));
        View member = SignedInStart.findText(feed, "ani.card");
        while (!member.hasOnClickListeners()) {
            member = (View) member.getParent();
        }
        member.performClick();

        assertTrue(SignedInStart.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog card = ShadowDialog.getLatestDialog();
        View cardView = card.getWindow().getDecorView();
        assertNotNull(SignedInStart.findText(cardView, "ani.card"));
        View goToProfile = SignedInStart.findText(cardView, home.getString(R.string.sc_go_to_profile));
        goToProfile.performClick();

        assertTrue(SignedInStart.waitFor(
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactProfileFragment.class, next.getSerializableExtra(BaseFragmentActivity.FRAGMENT_NAME));
        BaseFragmentActivity profile = Robolectric.buildActivity(BaseFragmentActivity.class, next).setup().get();
        View page = profile.getSupportFragmentManager().findFragmentById(R.id.main_layout_general).getView();
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.findText(page, "ani.card") != null));
    }
}
