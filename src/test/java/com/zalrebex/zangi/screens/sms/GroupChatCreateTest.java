package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiGroup;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.ConversationTitleView;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.screens.sms.groupchat.GroupInfoFragmentView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A group made of two contacts: the server confirms its creation and it stays stored with its
 * members, the chats tab lists it under its name, a message typed in it is stored for it, and its
 * chat's title bar shows its name and opens its info.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatCreateTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aNewGroupIsListedByNameAndAMessageSentInItIsStored() {
        SignedInChat app = new SignedInChat("group.create@example.org");
        // Two members picked; the owner makes a third.
        Conversation created = app.createGroup("Hikers", "37400000011", "37400000012");
        String uid = created.getConversationJid();

        // the server's confirmation clears the pending creation and keeps the group with its members
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiGroup stored = app.engine.getTransportService().getConversationByName(uid).getZangiGroup();
            // The group keeps GROUP_CREATED while its creation is pending.
            return !stored.isStateExist(ZangiGroup.GroupState.GROUP_CREATED);
        }));
        // Read again by group id, a second lookup of the same stored group.
        ZangiGroup stored = app.engine.getTransportService().getGroupById(created.getGroupId());
        assertEquals("Hikers", stored.getFiledName());
        // 3 = the owner and the two picked.
        assertEquals(3, stored.getActualMembers().size());

        View root = app.home.getWindow().getDecorView();
        // Polled: the chats list fills asynchronously.
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, uid) != null));
        ConversationListItem item = SignedInChat.listItem(root, uid);
        assertTrue(SignedInChat.showsText(item, "Hikers"));

        item.performClick();
        SignedInChat.idle();
        // The open chat is the fragment under this tag.
        ConversationFragment chat = (ConversationFragment) app.home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        SignedInChat.send(chat, "hello all");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        ZangiMessage sent = shown.get(shown.size() - 1);
        assertEquals("hello all", sent.getMsg());
        ZangiMessage kept = app.engine.getTransportService().getMessageByMsgId(sent.getMsgId());
        assertEquals(uid, kept.getChat());
        assertTrue(kept.isGroup());
        // Sent by the user, so not incoming.
        assertFalse(kept.isIncoming());

        // the chat's title bar shows the group's name; a tap on it opens the group's info
        ConversationTitleView title = SignedInChat.find(chat.getView(), ConversationTitleView.class);
        assertEquals("Hikers", String.valueOf(title.getConversationTitle()));
        title.getTitleLayout().performClick();
        // The activity the title's tap started.
        Activity info = SignedInHome.startNext();
        assertTrue(info instanceof GroupMembersActivity);
        assertNotNull(((GroupMembersActivity) info).getSupportFragmentManager()
                .findFragmentByTag(GroupInfoFragmentView.class.getCanonicalName()));
        // The info screen gets the group's jid under this extra.
        assertEquals(uid, info.getIntent().getStringExtra("com.zalrebex.sociosnetwork.CURRENT_CONVERSATION"));
    }
}
