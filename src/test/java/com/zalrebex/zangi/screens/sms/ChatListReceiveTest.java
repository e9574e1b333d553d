package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A message the server hands over from another account while the user is at home: the chats tab
 * lists its conversation with the text and one unread message, and opening it shows the message,
 * which clears the count.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListReceiveTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aReceivedMessageIsListedUnreadAndShownInItsChat() {
        SignedInChat app = new SignedInChat("chat.receive@example.org");

        assertNotNull(ShadowZangiWrapper.deliver("37400000003", "hi there"));
        View root = app.home.getWindow().getDecorView();
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.listItem(root, "37400000003") != null));
        ConversationListItem item = SignedInChat.listItem(root, "37400000003");
        assertTrue(SignedInChat.showsText(item, "hi there"));
        assertTrue(SignedInChat.showsText(item, "1"));

        item.performClick();
        SignedInChat.idle();
        ConversationFragment chat = (ConversationFragment) app.home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        assertEquals("hi there", shown.get(0).getMsg());
        assertTrue(shown.get(0).isIncoming());

        // read, the chat is closed: its stored count and the row's badge are cleared
        app.home.onBackPressed();
        SignedInChat.idle();
        assertEquals(0, app.engine.getTransportService().getConversationByName("37400000003").getUnreadMsgCount());
        assertTrue(SignedInSession.waitFor(() -> !SignedInChat.showsText(SignedInChat.listItem(root, "37400000003"), "1")));
    }
}
