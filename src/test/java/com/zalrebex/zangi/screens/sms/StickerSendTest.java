package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.bottomPanel.BottomBar;
import com.zalrebex.zangi.bottomPanel.BottomSheet;
import com.zalrebex.zangi.bottomPanel.ChatRecentViewBottomAdapterItem;
import com.zalrebex.zangi.bottomPanel.StickerViewPagerItem;
import com.zalrebex.zangi.core.model.sms.MessageType;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.items.conversationAdapterItems.StickerItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.BaseScreen;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.List;
import java.util.function.Predicate;

/**
 * From the sticker tab of the smile panel the user opens the sticker market, downloads a pack
 * there (the server stand-in's), and a sticker of it tapped in the panel is sent as a sticker
 * message whose bubble shows it, and is then among the recent stickers, whose page shows it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StickerSendTest.RealTabHost.class, StickerSendTest.RealTabSpec.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerSendTest {

    /** The framework's own tab host: Robolectric's stand-in keeps the tabs but shows no tab views. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Like RealTabHost, this shadow implements nothing, so the framework's own TabSpec code runs.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @After
    public void signOut() {
        // This ends the session that SignedInChat started, so the next test signs up afresh.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aStickerOfADownloadedPackIsSentAndRemembered() {
        SignedInChat app = new SignedInChat("chat.sticker@example.org");
        ConversationFragment chat = app.openChat("37400000011");
        BottomSheet sheet = chat.getBottomSheet2();
        BottomBar bar = SignedInChat.openSmilePanel(chat);
        // the sticker icon: one icon and its padding (32 + 12 dp) right of the GIF icon in the middle
        float iconStep = 44 * bar.getResources().getDisplayMetrics().density;
        SignedInChat.tap(bar, bar.getWidth() / 2f + iconStep, bar.getHeight() / 2f);
        assertEquals(BottomBar.BottomBarState.STICKER, bar.getBottomBarState());

        // the market (with the storage permission it asks for granted): the "add" tab of the
        // sticker panel, then the first pack of its first tab
        shadowOf(app.home.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        View panel = sheet.getChatSmilesView();
        // The "add" button is the first image view in the tab strip that has a click listener.
        ImageView add = SignedInChat.find(SignedInChat.find(panel, SmilesTabHostStrip.class), ImageView.class, View::hasOnClickListeners);
        add.performClick();
        SignedInChat.idle();
        // Robolectric only records started activities, so each screen is built here from the
        // intent that was recorded.
        StickersTabActivity market = Robolectric.buildActivity(StickersTabActivity.class, next(app.home, StickersTabActivity.class)).setup().get();
        assertTrue(waitFor(() -> SignedInChat.find(market.getWindow().getDecorView(), RecyclerView.class) != null
                && SignedInChat.find(market.getWindow().getDecorView(), RecyclerView.class).getChildCount() > 0));
        RecyclerView packs = SignedInChat.find(market.getWindow().getDecorView(), RecyclerView.class);
        packs.getChildAt(0).performClick();
        SignedInChat.idle();
        StickerMarketActivity preview = Robolectric.buildActivity(StickerMarketActivity.class, next(market, StickerMarketActivity.class)).setup().get();
        View download = preview.findViewById(R.id.download_stickers_button);
        assertTrue(waitFor(() -> download.getVisibility() == View.VISIBLE && download.isEnabled()));
        download.performClick();
        // The checks below expect the market's first pack to be pack 2001.
        assertTrue(waitFor(() -> BaseScreen.getStickerService().getStickerPack(2001) != null
                && BaseScreen.getStickerService().getStickerPack(2001).isDownloaded()));
        // Finishing both screens returns to the chat; idling lets the panel take in the downloaded
        // pack.
        preview.finish();
        market.finish();
        SignedInChat.idle();

        // back in the chat: the pack's page in the sticker panel; its first sticker is sent
        Predicate<StickerViewPagerItem> filled = page -> page.getChildCount() > 0;
        // An empty page is passed over; only a page with stickers in it is tapped.
        assertTrue(waitFor(() -> SignedInChat.find(panel, StickerViewPagerItem.class, filled) != null));
        StickerViewPagerItem page = SignedInChat.find(panel, StickerViewPagerItem.class, filled);
        page.getChildAt(0).performClick();
        SignedInChat.idle();

        List<ZangiMessage> shown = ConversationFragment.getMessageAdapter(chat).getMessages();
        // Exactly one message is expected, because nothing else was sent in this chat.
        assertEquals(1, shown.size());
        assertEquals(MessageType.sticker, shown.get(0).getMessageType());
        assertEquals("2001_1", shown.get(0).getMsgInfo());
        // The message's info and the newest recent sticker carry the same name, the latter with
        // ".png".
        assertEquals("2001_1.png", BaseScreen.getStickerService().getRecentStickersItems().get(0).getFileName());
        // its bubble draws the sticker from the unpacked pack
        assertTrue(waitFor(() -> showsPicture(((ImageView) SignedInChat.find(chat.getConversationScreen2().recyclerView, StickerItem.class).findViewById(R.id.item)).getDrawable())));
        // the panel's recent page (its first tab) shows the sent sticker's picture
        SignedInChat.find(SignedInChat.find(panel, SmilesTabHostStrip.class), ImageView.class, tab -> tab.getId() == R.id.image_view_emoji_item).performClick();
        SignedInChat.idle();
        assertTrue(waitFor(() -> {
            ChatRecentViewBottomAdapterItem recent = SignedInChat.find(panel, ChatRecentViewBottomAdapterItem.class);
            return recent != null && recent.getChildCount() > 0 && showsPicture(((ImageView) recent.getChildAt(0)).getDrawable());
        }));
    }

    /** A loaded picture: the image loader's fade-in, or a bitmap of its own. */
    private static boolean showsPicture(Drawable drawn) {
        // && binds tighter than ||, so a TransitionDrawable counts whatever its layers hold.
        return drawn instanceof TransitionDrawable || drawn instanceof BitmapDrawable && ((BitmapDrawable) drawn).getBitmap() != null;
    }

    private static Intent next(Activity from, Class<?> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // Each call consumes an intent, so the intents of other screens are dropped on the way.
        // The test fails when none for this screen was started.
        while (started != null && !screen.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(from).getNextStartedActivity();
        }
        assertNotNull(screen.getSimpleName(), started);
        return started;
    }
}
