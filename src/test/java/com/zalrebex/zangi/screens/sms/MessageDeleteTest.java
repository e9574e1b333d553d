package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Delete from a message's menu: an own message of the last two days asks first, and "delete for me"
 * takes it off the chat and out of storage.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDeleteTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void deleteRemovesTheMessageFromTheChatAndStorage() {
        SignedInChat app = new SignedInChat("chat.delete@example.org");
        ConversationFragment chat = app.openChat("37400000006");
        SignedInChat.send(chat, "hello");
        ZangiMessage hello = ConversationFragment.getMessageAdapter(chat).getMessages().get(0);
        // The sent message is stored, so its absence after the delete shows the delete removed it.
        assertNotNull(app.engine.getTransportService().getMessageByMsgId(hello.getMsgId()));

        app.choose(chat, hello, R.string.delete);
        // A message just sent falls within the last two days, so the delete asks first.
        Dialog ask = ShadowDialog.getLatestDialog();
        TextView forMe = SignedInChat.find(ask.getWindow().getDecorView(), TextView.class,
                app.home.getString(R.string.delete_for_me));
        forMe.performClick();
        SignedInChat.idle();

        // The message must be gone from both the chat's list and storage.
        assertTrue(ConversationFragment.getMessageAdapter(chat).getMessages().isEmpty());
        assertNull(app.engine.getTransportService().getMessageByMsgId(hello.getMsgId()));
    }
}
