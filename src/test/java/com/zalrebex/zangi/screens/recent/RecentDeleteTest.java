package com.zalrebex.zangi.screens.recent;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.core.model.recent.CallType;
import com.zalrebex.zangi.core.services.impl.RecentCallsManager;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A long press on a row offers to delete its calls; confirming removes the row from the list and all
 * its calls from storage, and leaves the other rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class RecentDeleteTest {

    @Test
    public void deletingARowRemovesItsCalls() {
        RecentTabs.signUp("recent.delete@example.org");
        RecentTabs.storeCall("+37466666661", CallType.OUTGOING, 40, "delete-1");
        // Two calls for one number fold into one row, so three calls give two rows.
        RecentTabs.storeCall("+37477777772", CallType.MISSED, 30, "delete-2");
        RecentTabs.storeCall("+37477777772", CallType.MISSED, 20, "delete-3");
        HomeActivity activity = RecentTabs.openHome();
        RecyclerView list = RecentTabs.list(RecentTabs.openCallsTab(activity));
        assertEquals(2, list.getChildCount());

        // An array, so the observer can add to it; it sums every removed range.
        int[] removedRows = {0};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removedRows[0] += itemCount;
            }
        });

        // Row 0 is +37477777772, whose newest call was 30 minutes ago against 40. Deleting it
        // removes two stored calls and leaves one.
        list.getChildAt(0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecentTabs.waitFor(() -> RecentCallsManager.getInstance().getRecentCalls().size() == 1);
        RecentTabs.waitFor(() -> list.getChildCount() == 1);

        // only the deleted row left the list, the other one was never taken out
        assertEquals(1, removedRows[0]);
        assertEquals("+37466666661", ((RecentItemView) list.getChildAt(0)).getTvDisplayNumber().getText().toString());
        // storeCall keeps the number in the note.
        assertEquals("+37466666661", RecentCallsManager.getInstance().getRecentCalls().get(0).getNote());
    }
}
