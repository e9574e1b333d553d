package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.ChatMember;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The group's owner long-presses a member in group info and confirms the removal: the member
 * leaves the group's members and the screen's list, and the kick message naming the member is
 * stored in the group's chat, which shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberRemoveTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aRemovedMemberLeavesTheListAndTheKickIsStored() {
        SignedInChat app = new SignedInChat("group.kick@example.org");
        Conversation group = app.createGroup("Hikers", "37400000011", "37400000012");
        GroupInfoFragmentView info = app.openGroupInfo(group);

        // 37400000012 is one of the two members the group was made with. The long-press opens the
        // removal confirmation.
        SignedInChat.memberRow(info.getView(), "37400000012").performLongClick();
        SignedInChat.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SignedInChat.idle();

        assertNull(SignedInChat.memberRow(info.getView(), "37400000012"));
        // The other member's row stays, so only the pressed member was removed.
        assertNotNull(SignedInChat.memberRow(info.getView(), "37400000011"));
        List<ChatMember> members = app.engine.getTransportService().getConversationByName(group.getConversationJid())
                .getZangiGroup().getActualMembers();
        // Two remain of the three: the user and 37400000011.
        assertEquals(2, members.size());
        for (ChatMember member : members) {
            assertFalse(member.getMemberJid().contains("37400000012"));
        }
        // If several kicks are listed, the last one is checked. With none, kick stays null and the
        // next line fails the test.
        ZangiMessage kick = null;
        for (ZangiMessage message : app.engine.getTransportService().getMessages(group.getConversationJid(), 10, 0)) {
            if (message.getMessageType() == MessageType.kick) {
                kick = message;
            }
        }
        assertEquals("37400000012", kick.getMsgInfo());
        // The user removed the member, so the kick is outgoing.
        assertFalse(kick.isIncoming());

        // the group's chat, opened from group info, shows the system message
        SignedInChat.find(info.getView(), Button.class, info.getString(R.string.message_from_message)).performClick();
        SignedInChat.idle();
        // The button opens the chat in the home activity, where it is found by tag.
        ConversationFragment chat = (ConversationFragment) app.home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        // The outgoing kick is shown as "You removed" followed by the number with a plus.
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.showsText(chat.getView(), "You removed +37400000012")));
    }
}
