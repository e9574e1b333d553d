package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Copy from a message's menu puts its text on the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class MessageCopyTest {

    @After
    public void signOut() {
        // Resets the shared session flag so it does not reach the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void copyPutsTheMessageTextOnTheClipboard() {
        SignedInChat app = new SignedInChat("chat.copy@example.org");
        ConversationFragment chat = app.openChat("37400000005");
        SignedInChat.send(chat, "hello");

        // The sent message is the only one, hence index 0. choose takes the copy entry from that
        // message's menu.
        app.choose(chat, ConversationFragment.getMessageAdapter(chat).getMessages().get(0), R.string.copy_title_message);

        ClipboardManager clipboard = (ClipboardManager) app.home.getSystemService(Context.CLIPBOARD_SERVICE);
        // valueOf turns a null text into "null", so a missing clip text fails the comparison
        // rather than throwing.
        assertEquals("hello", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }
}
