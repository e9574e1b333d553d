package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.interfaces.ResultCallback;
import com.zalrebex.zangi.core.model.http.SCHomePageRequestObject;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.components.ZContactSuggestionViewItem;
import com.zalrebex.zangi.socios.fragments.SCContactSuggestionsFragment;
import com.zalrebex.zangi.socios.screens.ScSettingsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The more tab's "Contact suggestions" opens the suggestion settings; turning the new members off
 * stores the setting and the server leaves them out of the home page, the interests list stays.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSuggestionsTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
        // the profile service outlives the test: later home feeds show new members again
        Engine.getInstance().getProfileService().setInt("SC_SETUP_HOME_PAGE_NEW_MEMBER", 1, true);
    }

    @Test
    public void turningNewMembersOffLeavesThemOutOfTheHomePage() throws Exception {
        HomeActivity home = SignedInStart.openHome("ani.suggest", "home.suggest@example.org");
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(4).select();
        View tabs = home.findViewById(R.id.pager);
        assertTrue(SignedInStart.waitFor(() -> settingsRow(tabs, 7) != null));
        // the list takes no tap within a second of the clock's start (a device's uptime is longer)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settingsRow(tabs, 7).performClick();

        // The settings row starts its screen through the application, whose recorded intent builds
        // it here.
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.main_layout_general)
                instanceof SCContactSuggestionsFragment);
        View page = screen.getWindow().getDecorView();
        assertTrue(SignedInStart.waitFor(() -> firstSuggestion(page) != null));
        ZContactSuggestionViewItem newMembers = firstSuggestion(page);
        // New members start switched on, and the click turns them off.
        assertTrue(newMembers.switcherView.isChecked());
        // The dialog is kept so that the setting's new progress dialog can be told from any
        // earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        newMembers.switcherView.performClick();
        // the setting's request and the home page's below run on threads of their own: the
        // first is answered (its progress dialog shown and dismissed) before the second is made
        assertTrue(SignedInSession.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && !ShadowDialog.getLatestDialog().isShowing()));

        // The stored value is now 0; the 1 is only the default when nothing is stored.
        assertEquals(0, Engine.getInstance().getProfileService().getInt("SC_SETUP_HOME_PAGE_NEW_MEMBER", 1));
        AtomicReference<ServiceResult<?>> answer = new AtomicReference<>();
        // A fresh home page request made after the change. Its answer arrives on another thread,
        // hence the AtomicReference.
        Engine.getInstance().getRegistrationService().requestScGetHomePageItems(new ResultCallback() {
            @Override
            public Object handleResult(ServiceResult<?> result) {
                answer.set(result);
                return null;
            }

            @Override
            public Object getResult() {
                return null;
            }
        });
        assertTrue(SignedInStart.waitFor(() -> answer.get() != null));
        SCHomePageRequestObject homePage = (SCHomePageRequestObject) answer.get().getBody();
        assertTrue(homePage.getNewUserList().isEmpty());
        // The nickname passed to openHome still heads the interests list.
        assertEquals("ani.suggest", homePage.getBasedOnInterestsUsersModelList().get(0).getNickname());
    }

    /** The more tab's settings row at this position (7: contact suggestions). */
    private static View settingsRow(View view, int position) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ScSettingsAdapter) {
            // the list is as tall as all its rows, so each row is laid out at its own index
            RecyclerView list = (RecyclerView) view;
            return list.getChildCount() > position ? list.getChildAt(position) : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = settingsRow(((ViewGroup) view).getChildAt(i), position);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first suggestion item in depth-first order, or null.
     */
    private static ZContactSuggestionViewItem firstSuggestion(View view) {
        if (view instanceof ZContactSuggestionViewItem) {
            return (ZContactSuggestionViewItem) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ZContactSuggestionViewItem found = firstSuggestion(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
