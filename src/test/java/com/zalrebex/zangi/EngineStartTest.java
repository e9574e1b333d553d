package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

/**
 * The engine as the app starts it after a sign-up: it signs the account in at the server (through the
 * engine and server stand-ins), reports connected, and a text message sent through the messaging
 * service comes back acknowledged by the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @Test
    public void theEngineSignsInAndASentMessageIsAcknowledged() {
        // Same address only within this test: the PIN for the sign-up is looked up by it.
        String email = "engine.start@example.org";
        SignedInSession.signUp(email);

        NotificationHelper engine = Engine.getInstance();
        // Both start calls run, in this order, before the wait for presence begins.
        engine.startEngine();
        engine.startEngine2();
        assertTrue(waitFor(() -> engine.getPresenceService().isConnected()));

        ZangiMessage sent = engine.getSocketService().createTextMessage("37400000002", "hello", null, false,
                null, null, false);
        // Each pass reads the message back by id, so the check is on the stored copy reaching
        // serverRecived, not on the object returned above.
        assertTrue(waitFor(() -> {
            ZangiMessage stored = engine.getTransportService().getMessageByMsgId(sent.getMsgId());
            return stored != null && stored.getStatus() == MessageStatus.serverRecived;
        }));
        assertEquals("hello", engine.getTransportService().getMessageByMsgId(sent.getMsgId()).getMsg());
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    private static boolean waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, so a condition that never holds fails the test after ten seconds
        // instead of hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // idle() runs only tasks already due on the main looper; the sleep gives the app's own
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
