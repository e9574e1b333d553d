package com.zalrebex.zangi.screens.groupcall;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.core.model.sms.ChatMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Picking a big group's members for a new call: a tap ticks a member's row. */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersPickTest {

    @Test
    public void aReusedRowShowsItsOwnMembersTick() {
        Application app = RuntimeEnvironment.getApplication();
        GroupCallViewModel model = new GroupCallViewModel();
        model.setup(Arrays.asList(member("37411111111"), member("37422222222")), app);
        GroupMembersAdapter adapter = model.getMembersAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(new RecyclerView(app), 0);
        GroupMemberItemView view = (GroupMemberItemView) row.itemView;
        adapter.bindViewHolder(row, 0);
        view.performClick();
        assertTrue(view.getCheckBox().isCheked());

        // scrolled away, the row is reused for the next member, then for the ticked one again
        adapter.bindViewHolder(row, 1);
        assertFalse(view.getCheckBox().isCheked());
        adapter.bindViewHolder(row, 0);
        assertTrue(view.getCheckBox().isCheked());
    }

    private static ChatMember member(String number) {
        ChatMember member = new ChatMember();
        member.setMemberJid(number);
        return member;
    }
}
