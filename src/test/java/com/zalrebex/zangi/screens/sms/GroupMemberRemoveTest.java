package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.screens.utils.NameTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The group's owner long-presses a member in group info and confirms the removal: the member
 * leaves the group's members and the screen's list, and the kick message naming the member is
 * stored in the group's chat.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberRemoveTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aRemovedMemberLeavesTheListAndTheKickIsStored() {
        SignedInChat app = new SignedInChat("group.kick@example.org");
        Conversation group = app.createGroup("Hikers", "37400000011", "37400000012");
        GroupInfoFragmentView info = app.openGroupInfo(group);

        memberRow(info.getView(), "37400000012").performLongClick();
        SignedInChat.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInChat.idle();

        assertNull(memberRow(info.getView(), "37400000012"));
        assertNotNull(memberRow(info.getView(), "37400000011"));
        List<ChatMember> members = app.engine.getTransportService().getConversationByName(group.getConversationJid())
                .getZangiGroup().getActualMembers();
        assertEquals(2, members.size());
        for (ChatMember member : members) {
            assertFalse(member.getMemberJid().contains("37400000012"));
        }
        ZangiMessage kick = null;
        for (ZangiMessage message : app.engine.getTransportService().getMessages(group.getConversationJid(), 10, 0)) {
            if (message.getMessageType() == MessageType.kick) {
                kick = message;
            }
        }
        assertEquals("37400000012", kick.getMsgInfo());
        assertFalse(kick.isIncoming());
    }

    /** The member's row in group info: the view around the name showing the number. */
    private static View memberRow(View view, String number) {
        NameTextView name = find(view, number);
        if (name == null) {
            return null;
        }
        View row = name;
        while (!row.isLongClickable()) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static NameTextView find(View view, String number) {
        if (view instanceof NameTextView && number.equals(((NameTextView) view).getNumber())) {
            return (NameTextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NameTextView found = find(group.getChildAt(i), number);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
