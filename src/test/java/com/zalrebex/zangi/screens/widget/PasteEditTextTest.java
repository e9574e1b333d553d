package com.zalrebex.zangi.screens.widget;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The paste callback has to see the clipboard's text already in the field, not the field as it was
 * before.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteEditTextTest {

    @Test
    public void pasteFromTheContextMenuReachesTheListenerAfterTheTextIsPasted() {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "hello"));
        PasteEditText editText = new PasteEditText(context);
        // The one-element array lets the anonymous listener hand its result back.
        String[] seen = new String[1];
        editText.editTextPasteListenerHelper(new PasteEditText.CutCopyPasteListener() {
            @Override public void onLongPressCancelled() { }
            @Override public void onKeyPreIme2(int keyCode, KeyEvent event) { }
            @Override public void onPasteRequested() { seen[0] = editText.getText().toString(); }
        });

        editText.onTextContextMenuItem(android.R.id.paste);

        // Null here means the callback never ran.
        assertEquals("hello", seen[0]);
    }
}
