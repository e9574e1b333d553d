package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.bottomPanel.ConversationGalleryItem;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.ImageTextView;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.stubs.MediaStoreStandIn;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A signed-in user picks a video of the device's media store in the chat's attachment gallery and
 * sends it: it shows as a video message and its file is uploaded to the server's file storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVideoSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aVideoFromTheMediaStoreIsSentAsAVideoAndUploaded() throws Exception {
        // Granted before the app starts, so the gallery may read the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SignedInChat app = new SignedInChat("chat.video@example.org");
        File clip = new File(app.home.getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The bytes are never decoded: the shadow retriever answers from what is registered
            // for this path below.
            out.write(new byte[4096]);
        }
        // what the device's decoder reads from the 3 s clip: its size, length and the frame at
        // its middle, where a thumbnail is taken
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // 1_500_000 µs = 1.5 s, the middle of the 3000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(source, 1_500_000, frame);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put(MediaStore.Video.Media.DATA, clip.getPath());
        row.put(MediaStore.Video.Media.BUCKET_ID, 1);
        row.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // The only row inserted, so the gallery strip should show exactly one item.
        app.home.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);

        ConversationFragment chat = app.openChat("37400000002");
        ChatGalleryView gallery = SignedInChat.openAttachments(chat);
        RecyclerView strip = SignedInChat.find(gallery, RecyclerView.class);
        // Polled: the gallery loads its rows asynchronously.
        assertTrue(SignedInSession.waitFor(() -> strip.getChildCount() == 1));
        ConversationGalleryItem item = (ConversationGalleryItem) strip.getChildAt(0);
        assertEquals(clip.getPath(), ((VideoEntry) item.getSource()).path);
        item.performClick();
        assertEquals(1, gallery.getSelectedItems().size());
        String msgId = gallery.getSelectedItems().get(0).getMsgId();
        // Picking alone stores a pending message; send only once it is stored, or the tap finds
        // nothing to send.
        assertTrue(SignedInSession.waitFor(() -> app.engine.getTransportService().getMessageByMsgId(msgId) != null));
        gallery.onImageTextViewTap(ImageTextView.AttachType.SEND);

        assertTrue(SignedInSession.waitFor(() -> ConversationFragment.getMessageAdapter(chat).getMessages().size() == 1));
        assertEquals(MessageType.video, ConversationFragment.getMessageAdapter(chat).getMessages().get(0).getMessageType());
        // Waits for the video's file to reach the file storage under this chat.
        assertTrue(SignedInSession.waitFor(() -> app.uploaded("37400000002", MessageType.video)));
    }
}
