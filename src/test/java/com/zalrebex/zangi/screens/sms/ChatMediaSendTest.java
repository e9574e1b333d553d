package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.bottomPanel.ConversationGalleryItem;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.ImageTextView;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.stubs.MediaStoreStandIn;
import com.zalrebex.zangi.stubs.ServerStandIn;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A signed-in user sends media from a conversation: a photo of the device's media store, picked in
 * the attachments' gallery, shows as an image message, its file is uploaded to the server's file
 * storage and the message is acknowledged; a listed photo whose file is gone can't be picked.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    static void addPhoto(SignedInChat app, File file, long taken) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, file.getPath());
        row.put(MediaStore.Images.Media.BUCKET_ID, 1);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        app.home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
    }

    /** A blue JPEG of this size in the app's external files. */
    static File writePhoto(SignedInChat app, String name, int width, int height) throws Exception {
        // In the app's external files folder, so no storage permission is needed to write it.
        File photo = new File(app.home.getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The stream is closed before the path is returned, so the JPEG is complete when the media
        // store lists it.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** The gallery strip's item that shows this file. */
    static ConversationGalleryItem item(ChatGalleryView gallery, File file) {
        RecyclerView strip = SignedInChat.find(gallery, RecyclerView.class);
        for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
            // Every child of the strip is taken to be a gallery item.
            ConversationGalleryItem item = (ConversationGalleryItem) strip.getChildAt(i);
            // Only photo entries carry a path, so other sources are skipped.
            if (item.getSource() instanceof PhotoEntry && file.getPath().equals(((PhotoEntry) item.getSource()).path)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void aPhotoFromTheMediaStoreIsSentAsAnImageAndUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SignedInChat app = new SignedInChat("chat.media@example.org");
        File photo = writePhoto(app, "beach.jpg", 64, 48);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // the media store still lists a newer photo whose file is gone
        File gone = new File(app.home.getExternalFilesDir(null), "deleted.jpg");
        // The missing file's row is 1000 ms newer, so it is the latest photo listed.
        addPhoto(app, photo, System.currentTimeMillis() - 1000);
        addPhoto(app, gone, System.currentTimeMillis());

        ConversationFragment chat = app.openChat("37400000002");
        ChatGalleryView gallery = SignedInChat.openAttachments(chat);
        assertTrue(SignedInSession.waitFor(() -> item(gallery, gone) != null && item(gallery, photo) != null));
        item(gallery, gone).performClick();
        // Tapping the photo whose file is gone selects nothing.
        assertTrue(gallery.getSelectedItems().isEmpty());
        // Taken before the pick, so a message stored with the time it was made can't be older than
        // this.
        long picked = System.currentTimeMillis();
        item(gallery, photo).performClick();
        assertEquals(1, gallery.getSelectedItems().size());
        // picking the photo prepares its message, as it would while the user goes on to send
        String msgId = gallery.getSelectedItems().get(0).getMsgId();
        assertTrue(SignedInSession.waitFor(() -> app.engine.getTransportService().getMessageByMsgId(msgId) != null));
        // Sends only after the prepared message is stored, as checked above.
        gallery.onImageTextViewTap(ImageTextView.AttachType.SEND);

        assertTrue(SignedInSession.waitFor(() -> ConversationFragment.getMessageAdapter(chat).getMessages().size() == 1));
        ZangiMessage shown = ConversationFragment.getMessageAdapter(chat).getMessages().get(0);
        // The message shown is the one the pick prepared, not a second one.
        assertEquals(msgId, shown.getMsgId());
        assertEquals(MessageType.image, shown.getMessageType());
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(msgId);
            // The message is known to be stored from the wait after the pick, so this reads only
            // its status.
            return stored.getStatus() == MessageStatus.serverRecived;
        }));
        ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(msgId);
        // stored with the time it was made, so it is dated and sorted as sent
        assertTrue(stored.getTime() >= picked);
        // a sender's files are kept under <sender>/<msgId>
        assertNotNull(ServerStandIn.storedFile(stored.getPictureBucket(false), stored.getFrom() + "/" + msgId));
    }
}
