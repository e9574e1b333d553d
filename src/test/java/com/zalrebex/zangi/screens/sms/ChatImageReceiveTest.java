package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.items.conversationAdapterItems.GroupMessageItem;
import com.zalrebex.zangi.items.conversationAdapterItems.VideoItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.mediabrowser.GalleryBrowserFragment;
import com.zalrebex.zangi.mediabrowser.RoundImageView;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * An image another account sends, handed over as the server hands on a sent image (its file in
 * the file storage under the sender and message id): the chat shows it, its file is downloaded,
 * and a tap on it opens the media browser.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatImageReceiveTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aReceivedImageDownloadsAndOpensInTheMediaBrowser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SignedInChat app = new SignedInChat("chat.image@example.org");
        // a device with room for downloads: 1 GB free where the app keeps its files
        ShadowStatFs.registerStats(StoragePaths.INSTANCE.getZangiDir(), 1 << 20, 1 << 18, 1 << 18);
        ConversationFragment chat = app.openChat("37400000004");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        String msgId = ShadowZangiWrapper.deliverFile("37400000004", "IMAGE", "{\"width\":\"64\",\"height\":\"48\"}",
                new ZangiMessage().getPictureBucket(false), jpeg.toByteArray());
        assertNotNull(msgId);
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(msgId);
            return stored != null && stored.getFilePath() != null && new File(stored.getFilePath()).length() == jpeg.size();
        }));
        assertTrue(SignedInSession.waitFor(() -> ConversationFragment.getMessageAdapter(chat).getMessages().size() == 1));
        assertEquals(msgId, ConversationFragment.getMessageAdapter(chat).getMessages().get(0).getMsgId());

        // the chat, left and opened again, shows the downloaded image (images other than GIFs in
        // its media item); a tap on the image, beside its centred transfer button, opens the browser
        chat.goBack();
        SignedInChat.idle();
        ConversationFragment again = app.openChat("37400000004");
        assertTrue(SignedInSession.waitFor(() -> SignedInChat.find(again.getConversationScreen2().recyclerView,
                GroupMessageItem.class, shown -> shown.getBitmap() != null) != null));
        VideoItem item = SignedInChat.find(again.getConversationScreen2().recyclerView, VideoItem.class);
        GroupMessageItem image = SignedInChat.find(item, GroupMessageItem.class);
        SignedInChat.tap(item, image.getFrame().left + 5, image.getFrame().top + 5);
        assertTrue(ConversationFragment.getMediaBrowser(again) instanceof GalleryBrowserFragment);
        assertTrue(ConversationFragment.getMediaBrowser(again).isAdded());

        // the browser's preview image, clipped 10 px at its top, is moved down by those 10 px
        // however often it is drawn, also after its translation is set anew (as by an animation)
        RoundImageView preview = ConversationFragment.getMediaBrowser(again).getPreviewImage();
        float top = preview.getTranslationY();
        preview.setTopClip(10f);
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        preview.draw(canvas);
        preview.draw(canvas);
        assertEquals(top + 10f, preview.getTranslationY(), 0f);
        preview.setTranslationY(top + 30f);
        preview.draw(canvas);
        assertEquals(top + 40f, preview.getTranslationY(), 0f);
    }
}
