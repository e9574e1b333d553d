package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Reply from a message's menu: the next text sent goes out as a reply to that message. */
@RunWith(RobolectricTestRunner.class)
public class MessageReplyTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void theNextTextIsSentAsAReplyToTheChosenMessage() {
        SignedInChat app = new SignedInChat("chat.reply@example.org");
        ConversationFragment chat = app.openChat("37400000007");
        SignedInChat.send(chat, "hello");
        ZangiMessage hello = ConversationFragment.getMessageAdapter(chat).getMessages().get(0);

        app.choose(chat, hello, R.string.reply);
        // The chosen message is held as the reply target until the next send.
        assertSame(hello, chat.getBottomSheet2().getMReplyMessage());
        SignedInChat.send(chat, "hi back");

        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        ZangiMessage reply = shown.get(shown.size() - 1);
        assertEquals("hi back", reply.getMsg());
        // The reply keeps its target both on screen and in storage.
        assertEquals("hello", reply.getReplyMessage().getMsg());
        assertEquals("hello", app.engine.getTransportService().getMessageByMsgId(reply.getMsgId())
                .getReplyMessage().getMsg());
        // Sending clears the target, so later texts go out without it.
        assertEquals(null, chat.getBottomSheet2().getMReplyMessage());
    }
}
