package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A message that arrives while the user is at home, not in its chat: a notification shows the
 * sender and the text, and the reply typed into it is sent into that conversation; once the chat
 * is open, its messages raise none.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aMessageOutsideItsChatIsNotifiedAndAnsweredFromTheNotification() {
        SignedInChat app = new SignedInChat("chat.notify@example.org");
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        assertNotNull(ShadowZangiWrapper.deliver("37400000009", "are you there?"));
        // The notification may not be posted yet; polled until one shows the text.
        assertTrue(SignedInSession.waitFor(() -> find(manager, "are you there?") != null));
        Notification shown = find(manager, "are you there?");
        // The title is the sender's number with a leading plus.
        assertEquals("+37400000009", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));

        // the notification's reply action, with the text typed into it
        NotificationCompat.Action reply = null;
        // The reply action is the one carrying remote inputs. If several carry them, the last one
        // is kept.
        for (int i = 0; i < NotificationCompat.getActionCount(shown); i++) {
            if (NotificationCompat.getAction(shown, i).getRemoteInputs() != null) {
                reply = NotificationCompat.getAction(shown, i);
            }
        }
        // getSavedIntent gives the intent the PendingIntent wraps. The typed text is added to it
        // through RemoteInput, as happens when a reply is typed into a notification.
        Intent typed = shadowOf(reply.getActionIntent()).getSavedIntent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "yes, here");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        context.sendBroadcast(typed);
        SignedInChat.idle();
        // The last message in that conversation must be the reply, sent by the user.
        ZangiMessage sent = app.engine.getTransportService().getLastMessage("37400000009");
        assertEquals("yes, here", sent.getMsg());
        assertFalse(sent.isIncoming());

        // the reply is acknowledged (a pending message's clock animation is an asset the app lacks)
        assertTrue(SignedInSession.waitFor(() -> app.engine.getTransportService().getMessageByMsgId(sent.getMsgId())
                .getStatus() == MessageStatus.serverRecived));

        // while its chat is open, the next message shows there and raises no notification
        ConversationFragment chat = app.openChat("37400000009");
        assertNotNull(ShadowZangiWrapper.deliver("37400000009", "good"));
        assertTrue(SignedInSession.waitFor(() -> "good".equals(last(chat).getMsg())));
        // Idle first, so a notification posted late would still be caught by the check.
        SignedInChat.idle();
        assertNull(find(manager, "good"));
    }

    private static ZangiMessage last(ConversationFragment chat) {
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        return shown.get(shown.size() - 1);
    }

    /**
     * Matches on the notification's text; null if none shows it.
     */
    private static Notification find(NotificationManager manager, String text) {
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return n;
            }
        }
        return null;
    }
}
