package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.items.conversationAdapterItems.LinkItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * A sent text holding a link: the chat reads the linked page and its bubble shows the page's title
 * and description, and its picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLinkPreviewTest {

    @After
    public void signOut() {
        // Runs after each test, passed or failed, so the next one does not find this session going
        // on.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSentLinkShowsThePagesTitleInItsBubble() {
        SignedInChat app = new SignedInChat("chat.link@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        String url = ServerStandIn.addPage("news", "Stand-in news", "All about the stand-in");

        SignedInChat.send(chat, "look at " + url);

        // A one-element array lets the polling lambda keep the bubble it found for the asserts
        // below.
        LinkItem[] bubble = new LinkItem[1];
        // The preview arrives after the page is read, so this polls until a link bubble is in the
        // list.
        assertTrue(waitFor(() -> (bubble[0] = SignedInChat.find(chat.getConversationScreen2().recyclerView, LinkItem.class)) != null));
        assertEquals("Stand-in news", bubble[0].getLinkTitleText());
        assertEquals("All about the stand-in", bubble[0].getLinkDescriptionText());
    }

    @Test
    public void aPictureThatThePageNamesRelativeToItselfIsKeptForThePreview() {
        SignedInChat app = new SignedInChat("chat.picture@example.org");
        ConversationFragment chat = app.openChat("37400000003");
        // A 600×300 solid green PNG, served beside the page at <name>.png.
        Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = ServerStandIn.addPage("gallery", "Stand-in gallery", "A page with its picture", png.toByteArray());

        SignedInChat.send(chat, "look at " + url);

        // the preview's picture, read from the path relative to the page, is stored for the bubble
        File pictures = new File(StoragePaths.INSTANCE.getLinkImageDir());
        // list() gives null while the directory does not exist, so both the null and the empty
        // case keep waiting.
        assertTrue(waitFor(() -> pictures.list() != null && pictures.list().length > 0));
    }
}
