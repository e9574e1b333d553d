package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.choose;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.fillMediaStore;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.openMyProfile;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.pickAndSave;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.position;
import static com.zalrebex.zangi.socios.ProfileMediaPreviewTest.openPreview;
import static com.zalrebex.zangi.socios.ProfileMediaPreviewTest.row;
import static com.zalrebex.zangi.socios.ProfileMediaPreviewTest.shown;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.dataaccess.dao.ImageAndVideo;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The preview of my profile's media (ProfileMediaPreviewTest): another picture chosen through a
 * picture's Choose photo takes its place (in its own process, as ProfileMediaPreviewTest says).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaReplaceTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aChosenPhotoReplacesThePicture() throws Exception {
        String me = SignedInHome.signUp("preview.replace@example.org");
        // The media store is filled once and the same files are reused. media[0] (lake.jpg) is not
        // on the profile yet, so it can stand in for the picture.
        File[] media = fillMediaStore();
        Activity profile = openMyProfile(SignedInHome.openMoreTab());
        Activity preview = openPreview(profile, media);
        row(preview, 0).menuImageView.performClick();
        // false marks a picture. The chosen lake.jpg takes the place of the picture in row 0.
        pickAndSave(preview, choose(preview), false, media[0]);

        // At the server the replacement goes after the video: walk, then lake.jpg.
        assertTrue(waitFor(() -> ServerStandIn.profileMedia(me).equals(Arrays.asList("walk", "lake.jpg"))));
        // The stored rows keep the replaced picture's place: lake.jpg, then walk.
        assertTrue(waitFor(() -> stored(me).equals(Arrays.asList("lake.jpg", "walk"))));
        assertTrue(waitFor(() -> shown(preview).equals(Arrays.asList("lake", "walk"))));
        // The preview is closed so the profile page is back in front. That page must show lake.jpg
        // and no longer show hill.jpg.
        preview.finish();
        assertTrue(waitFor(() -> position(profile, me + "/lake.jpg") >= 0 && position(profile, me + "/hill.jpg") < 0));
    }

    /** The file names of my stored media rows. */
    private static List<String> stored(String me) {
        List<String> names = new ArrayList<>();
        // The names come back in the order the store returns its rows.
        for (ImageAndVideo row : ZangiEngine.getInstance().getTransportService().getImageAndVideoList(me)) names.add(row.getFileName());
        return names;
    }
}
