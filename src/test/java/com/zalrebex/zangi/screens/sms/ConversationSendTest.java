package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.dataaccess.dao.ConversationDao;
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.conversationAdapterItems.TextItem;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A signed-in user opens a contact's chat from home: a blank input sends nothing, and "hello" shows
 * in the conversation, is stored as the chat's last message, and takes the status the server
 * acknowledges; a bubble shown again for another message shows that message's text.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aTypedTextIsSentShownStoredAndAcknowledged() {
        SignedInChat app = new SignedInChat("chat.send@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        assertTrue(chat.isScreenVisible());

        SignedInChat.send(chat, "  \n ");
        assertTrue(ConversationFragment.getMessageAdapter(chat).getMessages().isEmpty());
        assertEquals("", chat.getBottomSheet2().getText().toString());

        SignedInChat.send(chat, "hello");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        ZangiMessage sent = shown.get(0);
        assertEquals("hello", sent.getMsg());
        assertEquals("", chat.getBottomSheet2().getText().toString());
        assertTrue(SignedInSession.waitFor(() -> {
            ZangiMessage stored = app.engine.getTransportService().getMessageByMsgId(sent.getMsgId());
            return stored != null && stored.getStatus() == MessageStatus.serverRecived;
        }));
        assertEquals("37400000002", app.engine.getTransportService().getMessageByMsgId(sent.getMsgId()).getChat());
        // the chats as the next start reads them from storage end with it too
        Conversation stored = new ConversationDao(app.home).loadConversations(DatabaseManager.getReadableCoreDb(app.home))
                .stream().filter(c -> "37400000002".equals(c.getConversationJid())).findFirst().get();
        assertEquals("hello", stored.getZangiMessages().getMsg());
    }

    @Test
    public void aBubbleReboundToAnotherMessageKeepsThatMessagesText() throws Exception {
        SignedInChat app = new SignedInChat("chat.rebind@example.org");
        ConversationFragment chat = app.openChat("37400000012");
        SignedInChat.send(chat, "call 0123456789 or 0123456780 at noon please");
        SignedInChat.send(chat, "ok then");
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertTrue(SignedInSession.waitFor(() -> shown.get(1).getZangiMessageInfo() != null
                && shown.get(1).getZangiMessageInfo().getHasLink() == 0));
        RecyclerView list = chat.getConversationScreen2().recyclerView;
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(1);
        TextItem bubble = SignedInChat.find(row.itemView, TextItem.class);
        int spec = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        // the bubble's width once the row is shown again for "ok then"
        ConversationFragment.getMessageAdapter(chat).bindViewHolder(row, 1);
        bubble.measure(spec, spec);
        int shownWidth = bubble.getMeasuredWidth();

        // the row shows the first message, then "ok then" again, while the app's worker threads are busy
        ThreadPoolExecutor workers = MainApplication.getWorkerExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < workers.getCorePoolSize(); i++) {
            workers.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        ConversationFragment.getMessageAdapter(chat).bindViewHolder(row, 0);
        ConversationFragment.getMessageAdapter(chat).bindViewHolder(row, 1);
        busy.countDown();
        // the main thread stays still meanwhile, so nothing shows the row again
        for (int i = 0; i < 250 && (workers.getActiveCount() > 0 || !workers.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }

        bubble.measure(spec, spec);
        assertEquals(shownWidth, bubble.getMeasuredWidth());
    }
}
