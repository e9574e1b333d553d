package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.bottomPanel.ChatGalleryView;
import com.zalrebex.zangi.core.FileWorker.ImageVideoTransferModel;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.ImageTextView;
import com.zalrebex.zangi.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangi.screens.sms.gallery.imageedit.CropImageView;
import com.zalrebex.zangi.stubs.MediaStoreStandIn;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * A signed-in user picks a photo in the chat's attachments gallery, opens it in the editor with
 * the gallery's edit button, crops it and sends it: the file uploaded for the message is the
 * cropped picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatImageEditTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPickedPhotoCroppedInTheEditorIsSentCropped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SignedInChat app = new SignedInChat("chat.edit@example.org");
        // 100×50 pixels, so a frame keeping four fifths of each side gives 80×40, the size checked
        // at the end.
        File photo = ChatMediaSendTest.writePhoto(app, "tree.jpg", 100, 50);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ChatMediaSendTest.addPhoto(app, photo, System.currentTimeMillis());

        ConversationFragment chat = app.openChat("37400000002");
        ChatGalleryView gallery = SignedInChat.openAttachments(chat);
        assertTrue(SignedInSession.waitFor(() -> ChatMediaSendTest.item(gallery, photo) != null));
        ChatMediaSendTest.item(gallery, photo).performClick();
        ImageVideoTransferModel picked = gallery.getSelectedItems().get(0);
        // Kept now, because the editor's save changes the picked item's id, and this old id is
        // checked later to be gone.
        String pickedId = picked.getMsgId();
        // The pick prepares its message in the background, and the editor is opened only once that
        // message is stored.
        assertTrue(SignedInSession.waitFor(() -> app.engine.getTransportService().getMessageByMsgId(pickedId) != null));
        gallery.onImageTextViewTap(ImageTextView.AttachType.PREVIEW);
        SignedInChat.idle();

        // The editor is started for a result from the home screen, so its intent is read from the
        // home screen's shadow.
        Intent edit = shadowOf(app.home).getNextStartedActivityForResult().intent;
        assertEquals(ZangiImageEditActivity.class.getName(), edit.getComponent().getClassName());
        ZangiImageEditActivity editor = Robolectric.buildActivity(ZangiImageEditActivity.class, edit).setup().get();
        // the pager's page shows the photo once decoded; crop puts a frame on it
        assertTrue(SignedInSession.waitFor(() -> editor.findViewById(R.id.image_view) != null
                && ((CropImageView) editor.findViewById(R.id.image_view)).getDrawable() != null));
        CropImageView picture = editor.findViewById(R.id.image_view);
        // Cropping needs the decoded drawable that was waited for above.
        shadowOf(editor).clickMenuItem(R.id.crop_item);
        // A single highlight view is the crop frame.
        assertTrue(SignedInSession.waitFor(() -> picture.highlightViews.size() == 1));
        editor.findViewById(R.id.done_draw_btn).performClick();
        // the save runs behind the editor's progress dialog: the photo gets a new message, prepared as a pick's is
        assertTrue(SignedInSession.waitFor(() -> !picked.getMsgId().equals(pickedId)
                && app.engine.getTransportService().getMessageByMsgId(picked.getMsgId()) != null));
        // Lets the main looper finish after the background save before confirming.
        SignedInChat.idle();
        editor.findViewById(R.id.bottom_bar_confirm).performClick();
        // Confirming closes the editor before the send is checked.
        assertTrue(editor.isFinishing());

        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage sent = app.engine.getTransportService().getMessageByMsgId(picked.getMsgId());
            return sent != null && sent.getStatus() == MessageStatus.serverRecived;
        }));
        ZangiMessage sent = app.engine.getTransportService().getMessageByMsgId(picked.getMsgId());
        // The upload is looked up by the sender's address and the new message id.
        byte[] uploaded = ServerStandIn.storedFile(sent.getPictureBucket(false), sent.getFrom() + "/" + sent.getMsgId());
        assertNotNull(uploaded);
        // the message prepared when the photo was picked is gone: the edited photo was sent under a new id
        assertNull(app.engine.getTransportService().getMessageByMsgId(pickedId));
        // the sender's stored message keeps a file of its own
        assertTrue(new File(sent.getFilePath()).exists());
        // the editor's first frame keeps four fifths of each side
        Bitmap cropped = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // 100 × 4/5 = 80 and 50 × 4/5 = 40.
        assertEquals(80, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
    }
}
