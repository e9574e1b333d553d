package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.screens.settings.SignedInHome.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.contacts.CallTypeBottomSheet;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangi.screens.sms.gallery.model.PhotoEntry;
import com.zalrebex.zangi.screens.sms.gallery.model.VideoEntry;
import com.zalrebex.zangi.socios.components.MediaTransferState;
import com.zalrebex.zangi.socios.fragments.SCMyProfileFragment;
import com.zalrebex.zangi.socios.fragments.SociosMoreTabFragment;
import com.zalrebex.zangi.socios.media.SCProfileMediaGaleryActivity;
import com.zalrebex.zangi.socios.screens.SCInfoBaseFragmentView;
import com.zalrebex.zangi.adapter2.UserInfoAdapter;
import com.zalrebex.zangi.stubs.MediaStoreStandIn;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * My profile's media page, opened from the account tab's profile row, with the device's media
 * store holding two pictures and a video: an add tile opens the chooser, and a picture picked in
 * its gallery and saved on the profile media screen is uploaded to my profile (the server's media
 * list, the file store) and shown on the page; a picture shown there opens its preview. The video
 * and another member's view are in ProfileMediaVideoTest and ProfileMediaSeenByMembersTest: each
 * upload is a process's first, since the app's singletons (engine, transfers) outlive a test's
 * application.
 */
@RunWith(RobolectricTestRunner.class)
// a phone's size: the media grid's second row is on screen
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaAddTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPictureFromTheGalleryIsUploadedShownAndOpensItsPreview() throws Exception {
        String me = SignedInHome.signUp("profile.picture@example.org");
        // Returns {lake.jpg, hill.jpg, walk.mp4}; pictures[1] below is hill.jpg.
        File[] pictures = fillMediaStore();
        Activity profile = openMyProfile(SignedInHome.openMoreTab());
        tapAddTile(profile, false);
        pickAndSave(profile, choose(profile), false, pictures[1]);

        String name = pictures[1].getName();
        // Exactly one entry, the picked file's name: the other picture and the video are not
        // uploaded.
        assertEquals(Arrays.asList(name), ServerStandIn.profileMedia(me));
        assertNotNull(ServerStandIn.storedFile("sociosprofile", me + "/photos/" + name));
        // The thumbnail keeps the base name "hill" with the extension "JPEG" in upper case.
        assertNotNull(ServerStandIn.storedFile("sociosprofile", me + "/thumbnails/hill.JPEG"));
        // My own page shows a fresh upload by its local path, not by a server token.
        assertTrue(waitFor(() -> position(profile, pictures[1].getPath()) >= 0));

        // the shown picture opens its preview, which lists it
        tile(profile, position(profile, pictures[1].getPath())).performClick();
        Activity preview = startNext();
        assertTrue(shownIn(preview) instanceof SCMyProfileFragment);
        assertEquals(1, find(shownIn(preview).getView(), RecyclerView.class).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheGalleryWithoutAPickAddsNothing() throws Exception {
        String me = SignedInHome.signUp("profile.nopick@example.org");
        fillMediaStore();
        Activity profile = openMyProfile(SignedInHome.openMoreTab());
        // The count before opening the gallery, to compare with after it closes.
        int shown = grid(profile).getAdapter().getItemCount();
        tapAddTile(profile, false);
        Activity gallery = choose(profile);
        // Back leaves without a pick, but the gallery still finishes with a result that the
        // profile must receive.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        deliver(profile, gallery);

        assertEquals(shown, grid(profile).getAdapter().getItemCount());
        assertTrue(ServerStandIn.profileMedia(me).isEmpty());
    }

    // ---- the device's media store: two pictures and a video in the camera album ----

    static File[] fillMediaStore() throws Exception {
        // The permission is granted before any screen queries the media store.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File[] pictures = {new File(dir, "lake.jpg"), new File(dir, "hill.jpg")};
        int[] colours = {Color.BLUE, Color.RED};
        for (int i = 0; i < 2; i++) {
            // Each picture is 64×48 in its own colour, so the two files differ.
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            try (FileOutputStream out = new FileOutputStream(pictures[i])) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Each picture gets its own date taken; hill's is 1 ms before lake's.
            add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pictures[i], System.currentTimeMillis() - i);
        }
        File clip = new File(dir, "walk.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            // The shadow retriever answers from the frames and metadata registered below, not from
            // these 4096 zero bytes.
            out.write(new byte[4096]);
        }
        // what the device's decoder reads from the 3 s clip
        DataSource source = DataSource.toDataSource(clip.getAbsolutePath());
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // 1,500,000 µs is 1.5 s, the middle of the 3 s clip; -1 serves a request for any frame.
        ShadowMediaMetadataRetriever.addFrame(source, 1_500_000, frame);
        ShadowMediaMetadataRetriever.addFrame(source, -1, frame);
        // Durations are in milliseconds: "3000" is 3 s.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, System.currentTimeMillis());
        return new File[] {pictures[0], pictures[1], clip};
    }

    private static void add(Uri table, File file, long taken) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        // All three rows share bucket 1 "Camera", so the gallery shows exactly one album
        // (pickAndSave waits for a count of 1).
        row.put(MediaStore.Images.Media.BUCKET_ID, 1);
        row.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        row.put(MediaStore.Images.Media.ORIENTATION, 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, row);
    }

    // ---- my profile and its media page ----

    static Activity openMyProfile(SociosMoreTabFragment moreTab) {
        // online: the engine, which signs the file store's URLs for uploads, has connected
        assertTrue(waitFor(() -> Engine.getInstance().getPresenceService().isConnected()));
        moreTab.getView().findViewById(R.id.my_accaunt).performClick();
        // the profile is fetched from the server first
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        return startNext();
    }

    static RecyclerView grid(Activity profile) {
        return find(shownIn(profile).getView(), SCInfoBaseFragmentView.class).getProfileScreen().recyclerView;
    }

    /** Taps the media page's add-a-picture or add-a-video tile. */
    static void tapAddTile(Activity profile, boolean video) {
        RecyclerView grid = grid(profile);
        // Needs both items and laid-out children: tile() looks the add tile up by adapter
        // position.
        assertTrue(waitFor(() -> grid.getAdapter().getItemCount() > 0 && grid.getChildCount() > 0));
        List<MediaTransferState> items = ((UserInfoAdapter) grid.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            // The picture's add tile is running with completed true, the video's is running with
            // completed false; the first running match is tapped.
            if (items.get(i).getRunning() && items.get(i).getCompleted() != video) {
                tile(profile, i).performClick();
                return;
            }
        }
        throw new AssertionError("no add tile");
    }

    /** The tappable picture of the grid's tile at this position, once the grid has laid it out. */
    static View tile(Activity profile, int position) {
        RecyclerView grid = grid(profile);
        // A holder exists only for positions laid out on screen, which the phone-sized qualifiers
        // make room for.
        assertTrue(waitFor(() -> !grid.isLayoutRequested() && grid.findViewHolderForAdapterPosition(position) != null));
        // Child 0 of the tile's item view is the part that takes the tap.
        return ((ViewGroup) grid.findViewHolderForAdapterPosition(position).itemView).getChildAt(0);
    }

    /** The chooser's "choose" entry: the gallery it opens. */
    static Activity choose(Activity profile) {
        Activity gallery = chooserEntry(profile, 1);
        assertTrue(gallery instanceof ZangiFileGalleryActivity);
        return gallery;
    }

    /** Picks this entry of the chooser (0 take, 1 choose): the screen it opens. */
    static Activity chooserEntry(Activity profile, int entry) {
        tapSheetEntry(profile, entry);
        // Lets the sheet's click run, so the screen it starts has been recorded.
        idle();
        return startNext();
    }

    /**
     * Picks the file in the gallery's camera album (the photos' or the videos' tab), sends it to
     * the profile media screen and saves it there.
     */
    static void pickAndSave(Activity profile, Activity gallery, boolean video, File file) {
        GridView albums = gallery.findViewById(video ? R.id.video_grid : R.id.media_grid);
        // One album, since every row shares bucket 1.
        assertTrue(waitFor(() -> albums.getAdapter() != null && albums.getAdapter().getCount() == 1));
        shadowOf(albums).performItemClick(0);
        idle();
        GridView items = find(gallery.findViewById(R.id.gallery_fragment_container), GridView.class);
        // The album's photos tab lists lake and hill (2); its videos tab lists walk (1).
        int count = video ? 1 : 2;
        assertTrue(waitFor(() -> items.getAdapter() != null && items.getAdapter().getCount() == count));
        for (int i = 0; i < count; i++) {
            Object entry = items.getAdapter().getItem(i);
            String path = video ? ((VideoEntry) entry).path : ((PhotoEntry) entry).path;
            // Only the entry with the file's path is clicked, so exactly one is picked and the
            // button reads "(1)".
            if (file.getPath().equals(path)) shadowOf(items).performItemClick(i);
        }
        idle();
        // The button's text is the "send" string followed by " (1)" for one pick.
        SignedInStart.findText(gallery.getWindow().getDecorView(), gallery.getString(R.string.send) + " (1)").performClick();
        save(profile, gallery);
    }

    /**
     * Saves on the profile media screen the picker (the gallery or the camera's screen) opened,
     * and hands the results back as the system does.
     */
    static void save(Activity profile, Activity picker) {
        idle();
        Activity media = startNext();
        assertTrue(media instanceof SCProfileMediaGaleryActivity);
        media.findViewById(R.id.bottom_bar_confirm).performClick();
        // the screen closes once the upload is done
        assertTrue(waitFor(media::isFinishing));
        // the screen closes with OK after a failed upload too, saying so in a toast
        assertFalse("upload failed", ShadowToast.showedToast("Not Upload"));
        // Results go back in the order the screens were stacked: the media screen's to the picker,
        // which then finishes, then the picker's to the profile.
        deliver(picker, media);
        assertTrue(picker.isFinishing());
        deliver(profile, picker);
    }

    /** Taps this entry of the bottom sheet shown over the screen. */
    static void tapSheetEntry(Activity screen, int entry) {
        assertTrue(waitFor(() -> sheet(screen) != null && sheet(screen).getView() != null));
        // entry is a position in the sheet's call_type_list.
        shadowOf((ListView) sheet(screen).getView().findViewById(R.id.call_type_list)).performItemClick(entry);
    }

    private static CallTypeBottomSheet sheet(Activity profile) {
        for (Object f : ((FragmentActivity) profile).getSupportFragmentManager().getFragments()) {
            if (f instanceof CallTypeBottomSheet) return (CallTypeBottomSheet) f;
        }
        return null;
    }

    /** Hands the finished screen's result to the screen that started it, as the system does. */
    static void deliver(Activity to, Activity finished) {
        // The finished screen's own intent is passed as the request it answers.
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /**
     * The grid position of the item shown for this file (a pick's path, or the stored media's
     * "<number>/<file name>"), or -1.
     */
    static int position(Activity profile, String file) {
        List<MediaTransferState> items = ((UserInfoAdapter) grid(profile).getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            // Matches a fresh pick by its local path, or stored media by its token, e.g.
            // "<me>/walk".
            if (file.equals(items.get(i).getPath()) || file.equals(items.get(i).getToken())) return i;
        }
        return -1;
    }
}
