package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.items.conversationAdapterItems.LinkItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A sent text holding a link: the chat reads the linked page and its bubble shows the page's title
 * and description.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLinkPreviewTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSentLinkShowsThePagesTitleInItsBubble() {
        SignedInChat app = new SignedInChat("chat.link@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        // The page must exist before the text is sent, because the chat reads it once the link is
        // in a sent message.
        String url = ServerStandIn.addPage("news", "Stand-in news", "All about the stand-in");

        SignedInChat.send(chat, "look at " + url);

        // A lambda can't assign a local variable, so the found bubble is kept in a one-element
        // array for the asserts.
        LinkItem[] bubble = new LinkItem[1];
        assertTrue(waitFor(() -> (bubble[0] = SignedInChat.find(chat.getConversationScreen2().recyclerView, LinkItem.class)) != null));
        assertEquals("Stand-in news", bubble[0].getLinkTitleText());
        assertEquals("All about the stand-in", bubble[0].getLinkDescriptionText());
    }
}
