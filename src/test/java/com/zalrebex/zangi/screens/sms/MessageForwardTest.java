package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Forward from a message's menu opens the forward screen with that message. */
@RunWith(RobolectricTestRunner.class)
public class MessageForwardTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void forwardOpensTheForwardScreenWithTheMessage() {
        SignedInChat app = new SignedInChat("chat.forward@example.org");
        ConversationFragment chat = app.openChat("37400000008");
        SignedInChat.send(chat, "hello");
        ZangiMessage hello = ConversationFragment.getMessageAdapter(chat).getMessages().get(0);

        app.choose(chat, hello, R.string.forward_title);

        Intent forward = shadowOf(app.home).getNextStartedActivity();
        while (forward != null && !ForwardMessageActivity.class.getName().equals(forward.getComponent().getClassName())) {
            forward = shadowOf(app.home).getNextStartedActivity();
        }
        assertEquals(Collections.singletonList(hello.getMsgId()),
                forward.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey));
    }
}
