package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.screens.settings.SignedInHome.find;
import static com.zalrebex.zangi.screens.settings.SignedInHome.idle;
import static com.zalrebex.zangi.screens.settings.SignedInHome.shownIn;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.fillMediaStore;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.openMyProfile;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.position;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.tapSheetEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.adapter2.UserInfoAdapter;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.socios.components.MediaTransferState;
import com.zalrebex.zangi.socios.screens.SCInfoBaseFragmentView;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * A picture deleted in my profile's media preview leaves the server, the file store and my media
 * page; another member who opens my profile sees my video with its picture and not the deleted one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaDeleteTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPictureDeletedInThePreviewIsGoneForEveryoneAndMyVideoShowsItsPicture() throws Exception {
        String me = ProfileMediaSeenByMembersTest.signUpByNickname("dora.delete");
        File[] files = fillMediaStore();
        Activity profile = openMyProfile(SignedInHome.openMoreTab());
        // the picture's row in the preview (pictures come first) → its menu → delete
        Activity preview = ProfileMediaPreviewTest.openPreview(profile, files);
        // Row 0 is hill.jpg, since pictures come before the video in the preview.
        ProfileMediaPreviewTest.row(preview, 0).menuImageView.performClick();
        // Entry 3 of the row's sheet deletes, as the comment above says.
        tapSheetEntry(preview, 3);
        // idle() inside the wait lets the delete's callbacks run between checks.
        assertTrue(waitFor(() -> {
            idle();
            return ProfileMediaPreviewTest.shown(preview).equals(Arrays.asList("walk"));
        }));

        assertEquals(Arrays.asList("walk"), ServerStandIn.profileMedia(me));
        // The deletion must also remove the picture's thumbnail from the file store.
        assertNull(ServerStandIn.storedFile("sociosprofile", me + "/thumbnails/hill.JPEG"));
        preview.finish();
        // After the preview closes, my own page no longer lists the picture by its local path.
        assertEquals(-1, position(profile, files[1].getPath()));

        // another account, on its own device
        SignedInHome.signUp("delete.viewer@example.org");
        ContactCache.INSTANCE.reload();
        ZangiEngine.getInstance().getTransportService().deleteSms(me);
        Activity mine = ProfileMediaSeenByMembersTest.openMember("dora.delete");
        // Another member's view lists my media by tokens "<me>/<name>"; the video's token is
        // "walk", with no extension.
        assertTrue(waitFor(() -> position(mine, me + "/walk") >= 0));
        assertEquals(-1, position(mine, me + "/hill.jpg"));
        // the video's tile, once, shows the thumbnail that was downloaded
        RecyclerView grid = find(shownIn(mine).getView(), SCInfoBaseFragmentView.class).getProfileScreen().recyclerView;
        List<MediaTransferState> tiles = ((UserInfoAdapter) grid.getAdapter()).getItems();
        // Exactly once: the video must not appear twice on the page.
        assertEquals(1, tiles.stream().filter(t -> (me + "/walk").equals(t.getToken())).count());
        // The tile's path must point to a thumbnail file that is actually on disk.
        assertTrue(new File(tiles.get(position(mine, me + "/walk")).getPath()).exists());
    }
}
