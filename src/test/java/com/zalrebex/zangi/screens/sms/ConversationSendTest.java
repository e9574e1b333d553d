package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.calls.CallUtils;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.data.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.stubs.ServerStandIn;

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
 * A signed-in user opens a contact's chat from home and sends "hello": it shows in the conversation,
 * is stored, and takes the status the server acknowledges.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aTypedTextIsSentShownStoredAndAcknowledged() {
        HttpRequestService http = HttpRequestService.getInstance();
        String email = "chat.send@example.org";
        http.validateByEmail(email, "AM", false);
        EmailRegistrationResponse account = http.signInByEmail("AM", "robolectric", "15", "1.0", "android", "",
                ServerStandIn.sentPin(email), email, "1", "en", false).getBody();
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(account.getUsername());
        info.setEmail(email);
        RegistrationManager.saveRegistrationInfo(info, null, null, "374", "Armenia", "AM", true,
                account.getDeviceToken(), null);
        NotificationHelper engine = Engine.getInstance();
        engine.startEngine();
        engine.startEngine2();
        SessionManager.INSTANCE.setContinue(true);
        ShadowChoreographer.setPaused(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));

        CallUtils.openChatScreen(home, "37400000002", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ConversationFragment chat = (ConversationFragment) home.getSupportFragmentManager()
                .findFragmentByTag("conversationViewTag");
        assertNotNull(chat);
        assertTrue(chat.isScreenVisible());

        chat.getBottomSheet2().getMessageInput().setText("hello");
        chat.getView().findViewById(R.id.send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        ZangiMessage sent = shown.get(0);
        assertEquals("hello", sent.getMsg());
        assertEquals("", chat.getBottomSheet2().getText().toString());
        assertTrue(waitFor(() -> {
            ZangiMessage stored = engine.getTransportService().getMessageByMsgId(sent.getMsgId());
            return stored != null && stored.getStatus() == MessageStatus.serverRecived;
        }));
        assertEquals("37400000002", engine.getTransportService().getMessageByMsgId(sent.getMsgId()).getChat());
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
