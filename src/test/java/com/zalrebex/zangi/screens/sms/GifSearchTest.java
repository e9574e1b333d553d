package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.bottomPanel.BottomBar;
import com.zalrebex.zangi.bottomPanel.BottomSheet;
import com.zalrebex.zangi.core.FileWorker.MessageStatus;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.gifs.GifLinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;


/**
 * The GIF tab of the smile panel: text typed in the input searches GIFs (the giphy SDK asks the
 * GIF service's stand-in), a search with no match shows "no results", and a GIF of the results is
 * sent to the chat and shown in it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class GifSearchTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSearchShowsGifsOrNoResultsAndAGifIsSent() {
        SignedInChat app = new SignedInChat("chat.gif@example.org");
        ConversationFragment chat = app.openChat("37400000010");
        BottomSheet sheet = chat.getBottomSheet2();
        BottomBar bar = SignedInChat.openSmilePanel(chat);
        // The middle of the bar is the GIF tab.
        SignedInChat.tap(bar, bar.getWidth() / 2f, bar.getHeight() / 2f);
        assertEquals(BottomBar.BottomBarState.GIF, bar.getBottomBarState());
        // A click on the input makes typed text drive the GIF search.
        sheet.getMessageInput().performClick();
        SignedInChat.idle();
        GifLinearLayout gifs = chat.getConversationScreen2().getGifsLinearLayout();

        sheet.getMessageInput().setText("elephant");
        TextView none = SignedInChat.find(gifs, TextView.class, app.home.getString(R.string.no_results));
        assertTrue(waitFor(() -> none.getVisibility() == View.VISIBLE));

        sheet.getMessageInput().setText("cat");
        assertTrue(waitFor(() -> SignedInChat.find(gifs, RecyclerView.class) != null
                && SignedInChat.find(gifs, RecyclerView.class).getChildCount() > 0));
        RecyclerView results = SignedInChat.find(gifs, RecyclerView.class);
        assertEquals(2, results.getAdapter().getItemCount());
        View gif = results.getChildAt(0).findViewById(R.id.taburetka_gif);
        View loading = results.getChildAt(0).findViewById(R.id.media_animation_view);
        // Clickable and no longer loading: the row's GIF has downloaded.
        assertTrue(waitFor(() -> gif.hasOnClickListeners() && loading.getVisibility() == View.GONE));
        // the rows settle first: the tap sends the GIF at its row's current position
        SignedInChat.idle();
        gif.performClick();

        // stored as the chat's GIF message and acknowledged by the server
        assertTrue(waitFor(() -> {
            ZangiMessage last = app.engine.getTransportService().getLastMessage("37400000010");
            return last != null && last.isGif() && last.getStatus() == MessageStatus.serverRecived;
        }));

        // and shown in the open chat, as a text it sends is, its bubble playing the downloaded GIF
        SignedInChat.idle();
        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).isGif());
        // The GIF's file was saved on the device.
        assertTrue(new File(shown.get(0).getFilePath()).exists());
        // Polled: Glide loads the bubble's image asynchronously.
        assertTrue(waitFor(() -> {
            ImageView bubble = chat.getConversationScreen2().recyclerView.findViewById(R.id.image_row_image_view);
            return bubble != null && bubble.getDrawable() instanceof GifDrawable;
        }));
    }
}
