package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.choose;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.fillMediaStore;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.openMyProfile;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.pickAndSave;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.position;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.tapAddTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/**
 * My profile's media page, opened from the account tab's profile row: a video picked from the
 * add-a-video tile's gallery and saved on the profile media screen is uploaded and shown (in its
 * own process, as ProfileMediaAddTest says).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaVideoTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aVideoFromTheGalleryIsUploadedAndShown() throws Exception {
        String me = SignedInHome.signUp("profile.video@example.org");
        // Index 2 of the filled store is the video, named walk.
        File clip = fillMediaStore()[2];
        Activity profile = openMyProfile(SignedInHome.openMoreTab());
        tapAddTile(profile, true);
        pickAndSave(profile, choose(profile), true, clip);

        assertEquals(Arrays.asList("walk"), ServerStandIn.profileMedia(me));
        // Videos are kept in the sociosprofile store under number/videos/name, with no extension.
        assertNotNull(ServerStandIn.storedFile("sociosprofile", me + "/videos/walk"));
        // The tile appears later than the upload, so it is polled.
        assertTrue(waitFor(() -> position(profile, clip.getPath()) >= 0));
    }
}
