package com.zalrebex.zangi.screens.roaming;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.adapter.RoamingNumberAdapter;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A signed-in user adds a roaming number from the roaming list, sees it listed as the active one,
 * and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class RoamingNumbersTest {

    @Test
    public void aRoamingNumberIsAddedAndDeleted() {
        SignedInSession.signUp("roaming@example.org");
        // With frames paused, views are not laid out on their own; the list is measured and laid
        // out by hand before its rows are read.
        ShadowChoreographer.setPaused(true);
        BaseCallScreenFragment.getNavigationManager().openScreen(RoamingListFragment.class);
        // Builds the activity the navigation manager asked to start.
        ActivityController<? extends Activity> listScreen = startNext();
        Activity list = listScreen.get();
        RecyclerView numbers = list.findViewById(R.id.roaming_recycler_list);
        assertTrue(waitFor(() -> list.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        // Checked only after the first load ends (progress bar gone): a new account has no roaming
        // numbers.
        assertEquals(0, numbers.getAdapter().getItemCount());

        list.findViewById(R.id.new_number_layout).performClick();
        // Paused while the add screen is in front; the resume below makes the list load again.
        listScreen.pause();
        Activity add = SignedInHome.startNext();
        ((EditText) add.findViewById(R.id.country_code)).setText("374");
        TextView country = add.findViewById(R.id.country_name);
        // The country name is filled in from the code asynchronously.
        assertTrue(waitFor(() -> country.getText().toString().contains("Armenia")));
        ((EditText) add.findViewById(R.id.user_id)).setText("91234567");
        View addButton = add.findViewById(R.id.continue_btn);
        // The add button enables only once the entry is accepted.
        assertTrue(waitFor(addButton::isEnabled));
        addButton.performClick();
        String added = add.getString(R.string.successfully_activated_roaming);
        assertTrue(waitFor(() -> added.equals(ShadowToast.getTextOfLatestToast())));
        // On success, the add screen finishes itself.
        assertTrue(add.isFinishing());

        // back on the list, which loads the numbers again
        listScreen.resume();
        assertTrue(waitFor(() -> numbers.getAdapter().getItemCount() == 1));
        // 1080 by 1200 px exactly, room enough for the single row to be laid out.
        numbers.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        numbers.layout(0, 0, 1080, 1200);
        View row = numbers.getChildAt(0);
        // The row shows the country code joined to the number: "374" + "91234567".
        assertEquals("37491234567", ((TextView) row.findViewById(R.id.roaming_item_number_text)).getText().toString());
        // the added number is the active one
        assertEquals(View.VISIBLE, ((RoamingNumberAdapter.ViewHolder) numbers.getChildViewHolder(row)).getCheckImageView().getVisibility());

        // A row tap opens a list of actions. Position 2 is the one that removes the number, as the
        // count dropping to zero shows.
        row.performClick();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        // Arguments are view (null), position and id.
        actions.getListView().performItemClick(null, 2, 2);
        assertTrue(waitFor(() -> numbers.getAdapter().getItemCount() == 0));
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> startNext() {
        // Idles first so the start request is queued; with none queued, next is null and the line
        // after throws.
        SignedInHome.idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
            SignedInHome.idle();
            return screen;
        } catch (ClassNotFoundException e) {
            // A missing class fails the test instead of adding a checked exception to its
            // signature.
            throw new AssertionError(e);
        }
    }
}
