/*
 * Two Robolectric tests of smileys in the chat input. One sets "hi " with the cursor at 3 and
 * opens the smile panel. It taps the first visible ImageView tagged with a String in the emoji
 * view and checks that text was added after "hi ". The other puts "see you :p tomorrow" on the
 * clipboard and pastes it through the input's context-menu paste. It then checks that the text is
 * unchanged but carries exactly one ImageSpan, over ":p".
 */
package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;

import com.zalrebex.zangi.bottomPanel.BottomSheet;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The smile button opens the smile panel, and an emoji tapped there is typed into the chat's input;
 * a smiley in pasted text shows as its picture.
 */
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
        // With the cursor after "hi ", the emoji is inserted after it, so the startsWith check
        // holds.
        sheet.getMessageInput().setSelection(3);

        SignedInChat.openSmilePanel(chat);
        assertEquals(View.VISIBLE, sheet.getChatSmilesView().getVisibility());
        // an emoji of the panel's grids: a cell tagged with its code
        ImageView emoji = SignedInChat.find(sheet.getChatSmilesView().getEmojiView(), ImageView.class,
                cell -> cell.getTag() instanceof String && cell.getVisibility() == View.VISIBLE);
        assertNotNull(emoji);
        // Clicking the cell inserts its emoji. idle flushes posted work before the text is read.
        emoji.performClick();
        SignedInChat.idle();

        String text = sheet.getMessageInput().getText().toString();
        // A length above 3 only shows that something was added; the emoji's exact characters are
        // not checked.
        assertTrue(text, text.startsWith("hi ") && text.length() > 3);
    }

    @Test
    public void aLetterSmileyInPastedTextShowsAsItsPicture() {
        SignedInChat app = new SignedInChat("chat.paste@example.org");
        ConversationFragment chat = app.openChat("37400000010");
        ((ClipboardManager) app.home.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("text", "see you :p tomorrow"));

        // Paste goes through onTextContextMenuItem, the same path the text menu's paste takes.
        chat.getBottomSheet2().getMessageInput().onTextContextMenuItem(android.R.id.paste);
        SignedInChat.idle();

        Spanned text = chat.getBottomSheet2().getMessageInput().getText();
        assertEquals("see you :p tomorrow", text.toString());
        ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        // The span's range must cover exactly ":p", so the smiley gets a picture while the text
        // stays as pasted.
        assertEquals(":p", text.subSequence(text.getSpanStart(pictures[0]), text.getSpanEnd(pictures[0])).toString());
    }
}
