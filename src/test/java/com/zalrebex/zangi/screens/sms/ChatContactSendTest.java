package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseFragmentActivity;
import com.zalrebex.zangi.screens.ImageTextView;
import com.zalrebex.zangi.socios.screens.ContactsTabTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/**
 * A contact card sent from a chat: the attachments' contact button opens the contact picker, a
 * tap on a contact opens its card with its numbers picked, and send closes it and stores a contact
 * message that the open chat shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatContactSendTest {

    /**
     * Runs after every test, passed or failed. The session manager is one shared instance, so its
     * continue flag would otherwise carry into the next test.
     */
    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    /** The screen the app opened last, built from the intent it started. */
    private static BaseFragmentActivity opened(ShadowApplication app) {
        // Waits, because the screen may be started after the tap returns. peekNextStartedActivity
        // leaves the intent queued, and getNextStartedActivity then removes it, so the next call
        // gets the screen started after this one.
        assertTrue(waitFor(() -> app.peekNextStartedActivity() != null));
        Intent intent = app.getNextStartedActivity();
        // Robolectric records started intents but launches nothing itself. The screen is built
        // from the intent here, and setup() takes it through create, start and resume.
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        SignedInChat.idle();
        return screen;
    }

    @Test
    public void aPickedContactIsSentAsAContactMessage() {
        SignedInChat app = new SignedInChat("chat.contact@example.org");
        // The picker's first row is tapped below, so this friend must be stored before the cache
        // reloads.
        ContactsTabTest.storeFriend("Armen", "37491000002");
        ContactCache.INSTANCE.reload();
        ConversationFragment chat = app.openChat("37400000005");
        ShadowApplication started = shadowOf(app.home.getApplication());

        SignedInChat.openAttachments(chat).onImageTextViewTap(ImageTextView.AttachType.CONTACT);
        BaseFragmentActivity picker = opened(started);
        // The list with a layout manager and at least one child is the one already laid out with
        // rows.
        RecyclerView list = SignedInChat.find(picker.getWindow().getDecorView(), RecyclerView.class,
                shown -> shown.getLayoutManager() != null && shown.getChildCount() > 0);
        View row = SignedInChat.find(list.getChildAt(0), View.class, View::hasOnClickListeners);
        row.performClick();
        SignedInChat.idle();

        // The picker's intent was consumed by the first opened(), so this takes the card started
        // by the row's tap.
        BaseFragmentActivity card = opened(started);
        card.findViewById(R.id.send_contact_floating_btn).performClick();
        SignedInChat.idle();

        assertTrue(card.isFinishing());
        // the open chat shows the sent card, stored once (no second insert fails on its msgId)
        assertTrue(waitFor(() -> ConversationFragment.getMessageAdapter(chat).getMessages().size() == 1));
        ZangiMessage shown = ConversationFragment.getMessageAdapter(chat).getMessages().get(0);
        assertEquals(MessageType.contact, shown.getMessageType());
        assertEquals("37491000002", shown.getContactMessageInfo().get(0).getNumber());
        // A duplicate insert logs a UNIQUE failure without failing the send, so the log is checked
        // as well as the count.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("UNIQUE")));
    }
}
