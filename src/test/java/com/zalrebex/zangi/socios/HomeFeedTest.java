package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter2.ScHomeChildAdapter;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.components.ProfileModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start signed in, the home tab lists the members the server holds. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void theHomeFeedShowsAnotherMember() throws Exception {
        // "ani.home" is the member this test expects the feed to list.
        HomeActivity activity = SignedInStart.openHome("ani.home", "home.feed@example.org");
        // the home opens on the tab last chosen (kept for the app's run), here the first
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).select();
        View window = activity.getWindow().getDecorView();

        // the new members' row, its first cards on screen, lists the member the server holds
        assertTrue(SignedInStart.waitFor(() -> SignedInStart.showsText(window, activity.getString(R.string.sc_new_members_text))
                && listsMember(window, "ani.home")));
    }

    /**
     * The adapter's members are checked, not its row views, so a member scrolled off screen still
     * counts. The nickname is compared with each member's first name in every home child list
     * found.
     */
    private static boolean listsMember(View view, String nickname) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ScHomeChildAdapter) {
            for (ProfileModel member : ((ScHomeChildAdapter) ((RecyclerView) view).getAdapter()).getMembers()) {
                if (nickname.equals(member.getFirstName())) {
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listsMember(((ViewGroup) view).getChildAt(i), nickname)) {
                    return true;
                }
            }
        }
        return false;
    }
}
