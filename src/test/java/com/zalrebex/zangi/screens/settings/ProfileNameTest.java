package com.zalrebex.zangi.screens.settings;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.EditText;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.screens.settings.more.settings.ScreenMyAccount;
import com.zalrebex.zangi.socios.components.ActionItem;
import com.zalrebex.zangi.socios.fragments.SociosMoreTabFragment;
import com.zalrebex.zangi.socios.model.ProfileOption;
import com.zalrebex.zangi.socios.screens.SCAvatarView;
import com.zalrebex.zangi.socios.screens.SCInfoBaseFragmentView;
import com.zalrebex.zangi.ui.adapters.InfoPageAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * The name on one's own profile opens the account screen; a blank name is not taken from a member
 * with a nickname, a name entered there reaches the server and is listed when my account opens again,
 * and the account screen then closes without a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileNameTest {

    /**
     * Every step runs on the one account signed up here, so the steps cannot be reordered.
     */
    @Test
    public void aNewNameReachesTheServerAndShowsOnMyAccountABlankOneIsRefused() throws Exception {
        String username = SignedInHome.signUp("profile.name@example.org");
        SociosMoreTabFragment moreTab = SignedInHome.openMoreTab();
        Activity profile = openMyAccount(moreTab);
        // The avatar's name label opens the account screen as the next started activity, and
        // startNext builds it.
        find(shownIn(profile).getView(), SCAvatarView.class).profileNameLabel.performClick();
        Activity account = startNext();
        assertTrue(shownIn(account) instanceof ScreenMyAccount);
        // A click on the account id shows the edit fields. They are checked as shown so that the
        // later GONE check means the save closed them.
        account.findViewById(R.id.account_id).performClick();
        View fields = account.findViewById(R.id.edit_info_container);
        assertEquals(View.VISIBLE, fields.getVisibility());

        // a member known by a nickname, stored as the sign-in by nickname stores it, may not blank the name
        ZangiEngine.getInstance().getProfileService().setString("USER_NICK_NAME.com.beint.zangi.core.c.b", "anna", true);
        ((EditText) account.findViewById(R.id.edit_first_name)).setText(" ");
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        // Runs the posted work of the save before its result is checked.
        idle();
        // The fields still being shown means the blank name was refused and the screen stayed in
        // editing.
        assertEquals(View.VISIBLE, fields.getVisibility());

        ((EditText) account.findViewById(R.id.edit_first_name)).setText("Anna");
        ((EditText) account.findViewById(R.id.edit_last_name)).setText("Lee");
        shadowOf(account).clickMenuItem(R.id.edit_profile);
        // Once the name is taken, the edit fields close.
        assertEquals(View.GONE, fields.getVisibility());
        // The save reaches the server off the main thread, so this polls until the server holds
        // the new first name.
        assertTrue(waitFor(() -> "Anna".equals(HttpRequestService.getInstance().getProfile(username, false).getBody().getFirstName())));

        // my account opened again lists the name
        SCInfoBaseFragmentView again = find(shownIn(openMyAccount(moreTab)).getView(), SCInfoBaseFragmentView.class);
        // OR-ing over every row passes if any FIRST_NAME row holds the name, whatever its place in
        // the list.
        boolean listed = false;
        for (ActionItem item : ((InfoPageAdapter) again.getInfoScreen().getInfoScreenRecycler().getAdapter()).getItems()) {
            listed |= item.getViewType() == ProfileOption.FIRST_NAME && "Anna".equals(item.getSubtitle());
        }
        assertTrue(listed);

        // the account screen, opened from the profile and not from registration, closes without a crash
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop, destroy, in the order Android ends an activity. An exception in any of them
        // fails the test.
        instrumentation.callActivityOnPause(account);
        instrumentation.callActivityOnStop(account);
        instrumentation.callActivityOnDestroy(account);
    }

    private static Activity openMyAccount(SociosMoreTabFragment moreTab) {
        // The id is spelt as the layout names it.
        moreTab.getView().findViewById(R.id.my_accaunt).performClick();
        // the profile is fetched from the server first
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return startNext();
    }
}
