package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Forward from a message's menu opens the forward screen with that message, which sends it to the chat picked. */
@RunWith(RobolectricTestRunner.class)
public class MessageForwardTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void forwardOpensTheForwardScreenWithTheMessage() {
        SignedInChat app = new SignedInChat("chat.forward@example.org");
        ConversationFragment chat = app.openChat("37400000008");
        SignedInChat.send(chat, "hello");
        ZangiMessage hello = ConversationFragment.getMessageAdapter(chat).getMessages().get(0);

        app.choose(chat, hello, R.string.forward_title);

        Intent forward = shadowOf(app.home).getNextStartedActivity();
        // Intents for other activities started earlier are skipped. If none is the forward screen,
        // forward ends up null and the check below fails.
        while (forward != null && !ForwardMessageActivity.class.getName().equals(forward.getComponent().getClassName())) {
            forward = shadowOf(app.home).getNextStartedActivity();
        }
        // Exactly the one chosen message is carried, by its id.
        assertEquals(Collections.singletonList(hello.getMsgId()),
                forward.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey));

        // on the forward screen: pick the chat under "Recent chats" (the last row) and send
        ForwardMessageActivity screen = Robolectric.buildActivity(ForwardMessageActivity.class, forward).setup().get();
        SignedInChat.idle();
        RecyclerView targets = screen.findViewById(R.id.forward_list);
        // getChildAt counts only the rows laid out, so this is the last row on screen.
        tapRow(targets.getChildAt(targets.getChildCount() - 1));
        SignedInChat.idle();
        screen.findViewById(R.id.sand_button).performClick();
        SignedInChat.idle();

        // the forward is stored off the main thread
        assertTrue(SignedInSession.waitFor(() ->
                !hello.getMsgId().equals(app.engine.getTransportService().getLastMessage("37400000008").getMsgId())));
        assertEquals("hello", app.engine.getTransportService().getLastMessage("37400000008").getMsg());
    }

    /** Taps the row's first part that takes a tap. */
    private static boolean tapRow(View view) {
        if (view.hasOnClickListeners()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapRow(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
