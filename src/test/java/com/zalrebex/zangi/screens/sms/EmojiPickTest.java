package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import com.zalrebex.zangi.bottomPanel.BottomSheet;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The smile button opens the smile panel, and an emoji tapped there is typed into the chat's input. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPickTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPickedEmojiShowsInTheText() {
        SignedInChat app = new SignedInChat("chat.emoji@example.org");
        ConversationFragment chat = app.openChat("37400000009");
        BottomSheet sheet = chat.getBottomSheet2();
        sheet.getMessageInput().setText("hi ");
        // Caret at 3, the end of "hi ", where the emoji goes in.
        sheet.getMessageInput().setSelection(3);

        SignedInChat.openSmilePanel(chat);
        assertEquals(View.VISIBLE, sheet.getChatSmilesView().getVisibility());
        // an emoji of the panel's grids: a cell tagged with its code
        ImageView emoji = SignedInChat.find(sheet.getChatSmilesView().getEmojiView(), ImageView.class,
                cell -> cell.getTag() instanceof String && cell.getVisibility() == View.VISIBLE);
        assertNotNull(emoji);
        emoji.performClick();
        SignedInChat.idle();

        String text = sheet.getMessageInput().getText().toString();
        // Any emoji will do: only the text's growth after "hi " is checked, and the text is shown
        // on failure.
        assertTrue(text, text.startsWith("hi ") && text.length() > 3);
    }
}
