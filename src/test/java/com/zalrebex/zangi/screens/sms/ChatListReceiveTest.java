package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.core.data.registration.RegistrationInfo;
import com.zalrebex.zangi.core.endtoend.services.CryptManager;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.ServerStandIn;
import com.zalrebex.zangi.stubs.ShadowZangiWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A message the server hands over from another account while the user is at home: the chats tab
 * lists its conversation with the text and one unread message, and opening it shows the message.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListReceiveTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aReceivedMessageIsListedUnreadAndShownInItsChat() {
        HttpRequestService http = HttpRequestService.getInstance();
        String email = "chat.receive@example.org";
        http.validateByEmail(email, "AM", false);
        EmailRegistrationResponse account = http.signInByEmail("AM", "robolectric", "15", "1.0", "android", "",
                ServerStandIn.sentPin(email), email, "1", "en", false).getBody();
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(account.getUsername());
        info.setEmail(email);
        RegistrationManager.saveRegistrationInfo(info, null, null, "374", "Armenia", "AM", true,
                account.getDeviceToken(), null);
        // the registration screens, when done, upload the user's keys and start the engine
        CryptManager.INSTANCE.addKeysToServer();
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        SessionManager.INSTANCE.setContinue(true);
        ShadowChoreographer.setPaused(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected() && CryptManager.INSTANCE.isSentKeysToServer()));

        assertNotNull(ShadowZangiWrapper.deliver("37400000003", "hi there"));
        View root = home.getWindow().getDecorView();
        assertTrue(waitFor(() -> findItem(root, "37400000003") != null));
        ConversationListItem item = findItem(root, "37400000003");
        assertTrue(showsText(item, "hi there"));
        assertTrue(showsText(item, "1"));

        item.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ConversationFragment chat = (ConversationFragment) home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        assertNotNull(chat);
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        assertEquals("hi there", shown.get(0).getMsg());
        assertTrue(shown.get(0).isIncoming());
    }

    private static ConversationListItem findItem(View view, String jid) {
        if (view instanceof ConversationListItem && ((ConversationListItem) view).getConversation() != null
                && jid.equals(((ConversationListItem) view).getConversation().getConversationJid())) {
            return (ConversationListItem) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ConversationListItem found = findItem(group.getChildAt(i), jid);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static boolean waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
