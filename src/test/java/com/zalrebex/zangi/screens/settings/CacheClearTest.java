package com.zalrebex.zangi.screens.settings;

import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.FileWorker.MessageTransferStatus;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.info.ConversationSize;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangi.socios.model.SociosMenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Data and storage's cache usage: a sent photo counts in its conversation's cache, and clearing the
 * cache from the cache usage page deletes the file and empties the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheClearTest {

    @Test
    public void clearingTheCacheDeletesTheMediaFiles() throws Exception {
        SignedInHome.signUp("cache.clear@example.org");
        ZangiMessage message = new ZangiMessage();
        message.setMsgId("photo-1");
        message.setChat("37400000025");
        message.setIncoming(false);
        // Marked as a sent, fully transferred image, the kind of message the cache counts here.
        message.setStatus(MessageStatus.serverRecived);
        message.setMessageType(MessageType.image);
        message.setTransferStatus(MessageTransferStatus.transferDone);
        // the photo's file is kept where the message names it
        File photo = new File(message.getFilePath());
        // The folder may not exist yet on a fresh install.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // 2048 zero bytes, the total asserted below.
            out.write(new byte[2048]);
        }
        // The recorded size must match the file, 2048 bytes.
        message.setFileSize(photo.length());
        ZangiEngine.getInstance().getTransportService().addMessageToConversation(message);

        SignedInHome.openMoreTab().notifyValue(SociosMenuItem.DATA_STORAGE);
        DataStorageActivity storage = (DataStorageActivity) startNext();
        View cacheUsage = storage.findViewById(R.id.cache_container);
        // the sizes are counted off the main thread; the entry opens once they are known
        for (int i = 0; i < 100 && !cacheUsage.isEnabled(); i++) {
            // At most 100 rounds of 20 ms, about two seconds; if the entry never enables, the size
            // assertion below fails.
            Thread.sleep(20);
            idle();
        }
        // The only cached media is this one photo.
        assertEquals(2048, ConversationSize.getTotalSize(storage.getCaches()));
        cacheUsage.performClick();
        idle();
        RecyclerView rows = find(storage.getCacheFragment().getView(), RecyclerView.class);
        // the page's list laid out as on a screen
        rows.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 320, 470);
        // The first row opens the clear dialog.
        rows.getChildAt(0).performClick();
        idle();
        // every media type is ticked at first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // and the files are deleted off it
        for (int i = 0; i < 100 && !storage.getCaches().isEmpty(); i++) {
            // Same limit of about two seconds for the deletion.
            Thread.sleep(20);
            idle();
        }

        assertFalse(photo.exists());
        assertTrue(storage.getCaches().isEmpty());
        // Both the activity's caches and ConversationSize's list end up empty.
        assertEquals(0, ConversationSize.getTotalSize(ConversationSize.getList()));
    }
}
