package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Another member adds someone to the group while its info is open: the new member shows in the
 * group's members and in the info screen's list, and the chat stores the system message the app
 * writes for it, naming who added whom.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMemberJoinTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aMemberAddedByAnotherIsListedAndAnnounced() {
        SignedInChat app = new SignedInChat("group.join@example.org");
        Conversation group = app.createGroup("Hikers", "37400000011", "37400000012");
        GroupInfoFragmentView info = app.openGroupInfo(group);
        String uid = group.getConversationJid();

        // Member 37400000011 adds 37400000013 to the room. The returned id is the one the app's
        // stored message should carry.
        String msgId = ShadowZangiWrapper.changeRoom("37400000011", uid, "JOIN_ROOM", "37400000013");
        assertNotNull(msgId);
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(msgId);
            // The stored text names the adder, then the added member, each with a leading plus.
            return stored != null && "+37400000011 added +37400000013".equals(stored.getMsg());
        }));
        // Four members: the user, the two the group was made with, and 37400000013.
        assertEquals(4, app.engine.getTransportService().getConversationByName(uid).getZangiGroup().getActualMembers().size());
        // The open info screen's list is polled until the new member's row shows.
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.memberRow(info.getView(), "37400000013") != null));
    }
}
