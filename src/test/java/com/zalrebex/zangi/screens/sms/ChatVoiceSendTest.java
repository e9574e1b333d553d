package com.zalrebex.zangi.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalrebex.zangi.CustomViewGroup;
import com.zalrebex.zangi.SignedInSession;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.conversationAdapterItems.VoiceItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.navigation.VoiceMessageManager;
import com.zalrebex.zangi.voice.VoiceMessageController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * A signed-in user holds the chat's mic and lets go: the clip recorded meanwhile is sent as a voice
 * message, shown once after the text sent before it, whose file the server's file storage keeps,
 * and its play button plays it. A mic dragged to the lock records on and sends its clip from a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatVoiceSendTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aHeldMicSendsAVoiceMessage() throws Exception {
        // Granted before the mic is touched.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SignedInChat app = new SignedInChat("chat.voice@example.org");
        ConversationFragment chat = app.openChat("37400000003");
        SignedInChat.send(chat, "a clip follows");
        CustomViewGroup mic = SignedInChat.find(chat.getView(), CustomViewGroup.class);
        VoiceMessageController recorder = app.engine.getRecorder();
        long now = SystemClock.uptimeMillis();
        // DOWN and UP share the same down time; their event times are 2000 ms apart, a 2 s hold.
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(VoiceMessageManager.VoiceState.RECORDING, recorder.getRecordState());

        // the device's part: the recorder's file with two seconds of sound
        String clip = recorder.getFilePath();
        Files.write(new File(clip).toPath(), new byte[2048]);
        // MediaInfo(2000, 0): a 2000 ms clip, ready with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(2000, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 10, 10, 0));

        assertTrue(SignedInSession.waitFor(() -> app.uploaded("37400000003", MessageType.voice)));
        SignedInChat.idle();
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        // shown once, after the text sent before it (as stored, with its time)
        assertEquals(2, shown.size());
        assertEquals(MessageType.voice, shown.get(1).getMessageType());
        // Two rows on screen as well, so the clip is drawn once, not only listed once.
        assertEquals(2, chat.getConversationScreen2().recyclerView.getChildCount());

        VoiceItem item = SignedInChat.find(chat.getConversationScreen2().recyclerView, VoiceItem.class);
        item.getPlayMediaButton().performClick();
        SignedInChat.idle();
        assertEquals(VoiceMessageManager.VoiceState.IN_PLAY, recorder.getPlayState());

        // held again and dragged up to the lock: the recording goes on once the finger lifts, and
        // a tap on the mic, its send button now, sends the clip
        now = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // y = -1000 lies far above the mic, past the lock.
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_MOVE, 10, -1000, 0));
        mic.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 10, -1000, 0));
        SignedInChat.idle();
        assertEquals(VoiceMessageManager.VoiceState.RECORDING, recorder.getRecordState());
        // The locked recording writes to a new file.
        String locked = recorder.getFilePath();
        Files.write(new File(locked).toPath(), new byte[2048]);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(locked), new ShadowMediaPlayer.MediaInfo(2000, 0));
        SignedInChat.tap(mic, 10, 10);
        // The first 10 stored messages of the chat; both clips must be acknowledged.
        assertTrue(SignedInSession.waitFor(() -> app.engine.getTransportService().getMessages("37400000003", 10, 0).stream()
                .filter(m -> m.getMessageType() == MessageType.voice && m.getStatus() == MessageStatus.serverRecived).count() == 2));
        // 3 = the text and the two clips.
        assertEquals(3, ConversationFragment.getMessageAdapter(chat).getMessages().size());
    }
}
