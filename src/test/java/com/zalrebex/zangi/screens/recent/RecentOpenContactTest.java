package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.utils.ImageLoader;
import com.zalrebex.zangi.socios.fragments.ContactProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/** The info button of a call opens the caller's profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RecentOpenContactTest {

    @Test
    public void theInfoButtonOpensTheCallersProfile() {
        RecentTabs.signUp("recent.contact@example.org");
        RecentTabs.storeCall("+37499999991", CallType.INCOMING, 20, "contact-1");
        HomeActivity activity = RecentTabs.openHome();
        // the launcher (MainActivity) sets up the image cache the profile screen draws the avatar from
        ImageLoader.initCache(activity.getSupportFragmentManager(), 0.05f);
        RecyclerView list = RecentTabs.list(RecentTabs.openCallsTab(activity));

        // Only one call is stored, so row 0 is +37499999991.
        list.getChildAt(0).findViewById(R.id.recent_info_button).performClick();
        ShadowApplication app = shadowOf(activity.getApplication());
        // The profile screen starts after the click is handled, so it is polled for.
        RecentTabs.waitFor(() -> app.peekNextStartedActivity() != null);
        Intent opened = app.getNextStartedActivity();
        assertEquals(BaseFragmentActivity.class.getName(), opened.getComponent().getClassName());
        // The fragment to show travels as its class under this extra.
        assertEquals(ContactProfileFragment.class, opened.getSerializableExtra("com.zalrebex.sociosnetwork.FragmentName"));
        // The number is passed without the "+" it is stored with.
        assertEquals("37499999991", opened.getStringExtra("contactNumber"));

        // Built from the intent, because Robolectric only records started activities.
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, opened).setup().get();
        RecentTabs.idle(1);
        assertNotNull(profileScreen(screen));
    }

    /**
     * Returns the first ContactProfileFragment the activity holds, or null if there is none, which
     * fails the assertNotNull.
     */
    private static ContactProfileFragment profileScreen(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ContactProfileFragment) {
                return (ContactProfileFragment) fragment;
            }
        }
        return null;
    }
}
