package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * A signed-in user opens a contact's chat from home: a blank input sends nothing, and "hello" shows
 * in the conversation, is stored, and takes the status the server acknowledges.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aTypedTextIsSentShownStoredAndAcknowledged() {
        SignedInChat app = new SignedInChat("chat.send@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        assertTrue(chat.isScreenVisible());

        // Whitespace and a newline only: nothing is sent or shown.
        SignedInChat.send(chat, "  \n ");
        assertTrue(ConversationFragment.getMessageAdapter(chat).getMessages().isEmpty());
        // The input is emptied even though nothing was sent.
        assertEquals("", chat.getBottomSheet2().getText().toString());

        SignedInChat.send(chat, "hello");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        // Shown at once; only the server's acknowledgement is waited for.
        assertEquals(1, shown.size());
        ZangiMessage sent = shown.get(0);
        assertEquals("hello", sent.getMsg());
        assertEquals("", chat.getBottomSheet2().getText().toString());
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(sent.getMsgId());
            return stored != null && stored.getStatus() == MessageStatus.serverRecived;
        }));
        // Stored under the chat's number.
        assertEquals("37400000002", app.engine.getTransportService().getMessageByMsgId(sent.getMsgId()).getChat());
    }
}
