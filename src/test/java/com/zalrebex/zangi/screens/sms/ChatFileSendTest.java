/*
 * Drives one file send from start to finish under Robolectric. A single text file is written to
 * external storage, and the chat's FILE attachment starts an activity whose list must show just
 * that document. Tapping it sends a file message, and ServerStandIn then holds bytes under the
 * message's bucket and its sender/message id. A JSON notice naming that message as rel and part
 * "0" is passed to the wrapper's chat handler on a separate thread. The test then waits until a
 * different array is stored there. After each test the session manager's continue flag is switched
 * off.
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.ChatEventAction;
import com.zalrebex.zangi.core.EventType;
import com.zalrebex.zangi.core.MessageEvent;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ImageTextView;
import com.zalrebex.zangi.stubs.ServerStandIn;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A signed-in user sends a document from a conversation: the attachments' file button lists the
 * device's documents, and the one tapped is sent as a file message whose file the server's file
 * storage keeps; when the receiver's app asks for a part of it again, the file is uploaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFileSendTest {

    /**
     * Runs after every test method and switches the session manager's continue flag off.
     */
    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aDocumentIsSentAsAFileAndUploaded() throws Exception {
        // Granted up front so that the file list started below may read the external storage
        // directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Only this one file is placed in external storage, which is why the list below is awaited
        // with a count of exactly 1.
        File document = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        document.getParentFile().mkdirs();
        Files.write(document.toPath(), "minutes of the meeting".getBytes(StandardCharsets.UTF_8));
        SignedInChat app = new SignedInChat("chat.file@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        // Tapping the FILE attach type starts an activity. Its intent is read back from the shadow
        // application rather than launched, so the test builds it itself.
        SignedInChat.openAttachments(chat).onImageTextViewTap(ImageTextView.AttachType.FILE);

        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Builds the started BaseFragmentActivity from that intent and takes its decor view as the
        // root to search for the list.
        View files = Robolectric.buildActivity(BaseFragmentActivity.class, opened).setup().get().getWindow().getDecorView();
        // The list's adapter fills asynchronously, so this polls until the adapter exists and
        // holds one row, the notes.txt written above.
        assertTrue(SignedInSession.waitFor(() -> {
            ListView list = SignedInChat.find(files, ListView.class);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        }));
        ListView list = SignedInChat.find(files, ListView.class);
        // Clicking row 0 picks the only document and starts the send.
        shadowOf(list).performItemClick(0);

        // Polls until a file-type message to this chat counts as uploaded. idle then flushes
        // main-looper work so the adapter shows it.
        assertTrue(SignedInSession.waitFor(() -> app.uploaded("37400000002", MessageType.file)));
        SignedInChat.idle();
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        assertEquals(MessageType.file, shown.get(0).getMessageType());

        ZangiMessage file = shown.get(0);
        // The array reference is kept for an identity check. The final wait compares with !=, so
        // any new store counts as the upload happening again, even one with equal bytes.
        byte[] stored = ServerStandIn.storedFile(file.getPictureBucket(false), file.getFrom() + "/" + file.getMsgId());
        // the receiver's app reports its first part missing, as a notice on the file message
        Map<String, Object> missing = new HashMap<>();
        missing.put("from", "37400000002");
        missing.put("to", ShadowZangiWrapper.user());
        missing.put("msgId", "msgId" + System.currentTimeMillis());
        missing.put("time", String.valueOf(System.currentTimeMillis()));
        missing.put("msgType", "FILE");
        missing.put("rel", file.getMsgId());
        // msg "0" names the missing part and partCount 1 gives the file's part count. rel ties the
        // notice to the file message sent above.
        missing.put("msg", "0");
        missing.put("partCount", 1);
        byte[] notice = new ObjectMapper().writeValueAsBytes(missing);
        // The handler runs on a new thread, which leaves the test thread free to poll for the new
        // upload.
        new Thread(() -> ZangiWrapper.chatHandler(new MessageEvent(notice,
                EventType.chat_event_type_txt_message.getCode(), ChatEventAction.unknown.getCode()))).start();
        // the file is uploaded again
        assertTrue(SignedInSession.waitFor(() -> ServerStandIn.storedFile(file.getPictureBucket(false), file.getFrom() + "/" + file.getMsgId()) != stored));
    }
}
