package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.ImageTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A signed-in user shares a location from a conversation: the attachments' location button opens
 * the picker, and the coordinates sent there show in the chat as a location message that the
 * server acknowledges.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPickedLocationShowsAsALocationMessage() {
        // Granted before the picker opens, since it needs fine location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SignedInChat app = new SignedInChat("chat.location@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        SignedInChat.openAttachments(chat).onImageTextViewTap(ImageTextView.AttachType.LOCATION);
        // The picker is started from the home screen, so its intent is read from the home screen's
        // shadow.
        Intent picker = shadowOf(app.home).getNextStartedActivity();
        assertEquals(MapLocationPicker.class.getName(), picker.getComponent().getClassName());

        MapLocationPicker screen = Robolectric.buildActivity(MapLocationPicker.class, picker).setup().get();
        // The picker's form is taken by position: latitude field, longitude field, then the send
        // button.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("40.1792");
        ((EditText) form.getChildAt(1)).setText("44.4991");
        ((Button) form.getChildAt(2)).performClick();
        // The message is expected in the chat as soon as the main looper idles, without waiting.
        SignedInChat.idle();

        assertTrue(screen.isFinishing());
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        ZangiMessage sent = shown.get(0);
        assertEquals(MessageType.location, sent.getMessageType());
        // Latitude and longitude are joined by '*': 40.1792 and 44.4991 give "40.1792*44.4991".
        assertEquals("40.1792*44.4991", sent.getMsgInfo());
        // The server's acknowledgement arrives in the background, so it is waited for.
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(sent.getMsgId());
            return stored != null && stored.getStatus() == MessageStatus.serverRecived;
        }));
    }
}
