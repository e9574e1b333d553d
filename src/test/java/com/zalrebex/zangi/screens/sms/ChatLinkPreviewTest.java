/*
 * Four Robolectric tests of link previews in sent texts. Three of them open a chat and register a
 * page with ServerStandIn.addPage, giving a title, a description and, in one case, PNG bytes. They
 * send its URL and then poll: for a LinkItem bubble to check its texts, for a tap inside it to
 * yield an ACTION_VIEW intent, or for a file in the link image directory. The fourth drives
 * FileThumbnailLoader directly with two files in a row. It checks that only the later result
 * reaches the listener, which is held weakly.
 */
package com.zalrebex.zangi.screens.sms;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zalrebex.zangi.bottomPanel.FileThumbnailLoader;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.items.conversationAdapterItems.LinkItem;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A sent text holding a link: the chat reads the linked page and its bubble shows the page's title
 * and description, and its picture; a tap on the link opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLinkPreviewTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSentLinkShowsThePagesTitleInItsBubble() {
        SignedInChat app = new SignedInChat("chat.link@example.org");
        ConversationFragment chat = app.openChat("37400000002");
        // addPage returns the URL the chat will fetch. The title and description given here are
        // the texts the bubble must show.
        String url = ServerStandIn.addPage("news", "Stand-in news", "All about the stand-in");

        SignedInChat.send(chat, "look at " + url);

        LinkItem[] bubble = new LinkItem[1];
        // A one-slot array lets the lambda keep the bubble it finds, since a lambda cannot assign
        // a local. waitFor polls until the preview bubble has been built.
        assertTrue(waitFor(() -> (bubble[0] = SignedInChat.find(chat.getConversationScreen2().recyclerView, LinkItem.class)) != null));
        assertEquals("Stand-in news", bubble[0].getLinkTitleText());
        assertEquals("All about the stand-in", bubble[0].getLinkDescriptionText());
    }

    @Test
    public void tappingTheLinkInASentBubbleOpensIt() {
        SignedInChat app = new SignedInChat("chat.tap@example.org");
        ConversationFragment chat = app.openChat("37400000004");
        String url = ServerStandIn.addPage("tapped", "Stand-in tapped", "A page to open");

        SignedInChat.send(chat, url);
        LinkItem[] bubble = new LinkItem[1];
        assertTrue(waitFor(() -> (bubble[0] = SignedInChat.find(chat.getConversationScreen2().recyclerView, LinkItem.class)) != null));
        // a short tap on the link, which fills the text drawn 8 dp in and 6 dp down in the bubble
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // Touch coordinates are in pixels, so dp offsets are scaled by density. At density 2, (20
        // dp, 14 dp) becomes (40, 28) px, past the text's start 8 dp in and 6 dp down.
        float dp = bubble[0].getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point, 100 ms apart, make a short tap rather than a long press.
        bubble[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20 * dp, 14 * dp, 0));
        bubble[0].dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 20 * dp, 14 * dp, 0));
        // Lets main-looper work from the tap finish before the started intent is read.
        SignedInChat.idle();

        // Started activities were cleared before the tap, so the next one is the one the tap
        // opened.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void aPictureThatThePageNamesRelativeToItselfIsKeptForThePreview() {
        SignedInChat app = new SignedInChat("chat.picture@example.org");
        ConversationFragment chat = app.openChat("37400000003");
        // A 600x300 PNG is encoded and served as the page's picture.
        Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        String url = ServerStandIn.addPage("gallery", "Stand-in gallery", "A page with its picture", png.toByteArray());

        SignedInChat.send(chat, "look at " + url);

        // the preview's picture, read from the path relative to the page, is stored for the bubble
        File pictures = new File(StoragePaths.INSTANCE.getLinkImageDir());
        // Passes once any file exists in the link image directory. list() returns null while the
        // directory does not exist, hence the null check.
        assertTrue(waitFor(() -> pictures.list() != null && pictures.list().length > 0));
    }

    @Test
    public void aBubbleBoundToAnotherLinkBeforeItsPictureIsReadShowsOnlyTheNewPicture() throws Exception {
        // Two PNGs, 40 and 60 px square, so the width of the shown bitmap tells which load was
        // delivered.
        File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first.png");
        File second = new File(RuntimeEnvironment.getApplication().getCacheDir(), "second.png");
        for (File file : new File[]{first, second}) {
            int side = file == first ? 40 : 60;
            Bitmap picture = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        List<Bitmap> shown = new ArrayList<>();
        // The loader gets the listener only through a WeakReference, so this local keeps it
        // reachable for the whole test.
        FileThumbnailLoader.BitmapResultListener bubble = shown::add;
        FileThumbnailLoader loader = new FileThumbnailLoader();
        loader.setCallback(new WeakReference<>(bubble));

        // The second load starts right after the first on the same loader and callback, as when a
        // bubble is bound to another link mid-load.
        loader.loadThumbnail(first.getPath(), "first link", RuntimeEnvironment.getApplication());
        loader.loadThumbnail(second.getPath(), "second link", RuntimeEnvironment.getApplication());

        // the bubble shows the second picture, and the first one is not shown after it
        assertTrue(waitFor(() -> !shown.isEmpty()));
        // After the first result arrives, 200 ms and a main-looper idle give any late result for
        // first.png the chance to arrive, so the size check of 1 would catch it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown.size());
        // Width 60 identifies second.png.
        assertEquals(60, shown.get(0).getWidth());
    }
}
