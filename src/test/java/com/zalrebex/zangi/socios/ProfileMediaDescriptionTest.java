package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.chooserEntry;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.deliver;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.fillMediaStore;
import static com.zalrebex.zangi.socios.ProfileMediaAddTest.openMyProfile;
import static com.zalrebex.zangi.socios.ProfileMediaPreviewTest.openPreview;
import static com.zalrebex.zangi.socios.ProfileMediaPreviewTest.row;
import static com.zalrebex.zangi.socios.ProfileMediaPreviewTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The preview of my profile's media (ProfileMediaPreviewTest): a description typed through a
 * picture's Change description is stored with it, kept by the server and shown (in its own
 * process, as ProfileMediaPreviewTest says).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaDescriptionTest {

    @After
    public void signOut() {
        // Runs after every test, even one whose assertion failed, so the session flag is cleared
        // before the next test signs up.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aNewDescriptionIsStoredSentAndShown() throws Exception {
        String me = SignedInHome.signUp("preview.description@example.org");
        Activity preview = openPreview(openMyProfile(SignedInHome.openMoreTab()), fillMediaStore());
        // Row 0 is the picture's row here. Its menu lists Take, Choose, Change description and
        // Delete, so chooser entry 2 (counting from 0) is Change description.
        row(preview, 0).menuImageView.performClick();
        Activity media = chooserEntry(preview, 2);
        ((EditText) media.findViewById(R.id.description_edit_text)).setText("Sunset over the hill");
        media.findViewById(R.id.bottom_bar_confirm).performClick();
        // Confirm has to finish the description screen before deliver hands its result back to the
        // preview.
        assertTrue(media.isFinishing());
        deliver(preview, media);

        assertTrue(waitFor(() -> "Sunset over the hill".equals(ServerStandIn.profileMediaCaption(me, "hill.jpg"))));
        // Still the picture first and then the video: a new caption neither duplicates nor
        // reorders the media.
        assertEquals(Arrays.asList("hill.jpg", "walk"), ServerStandIn.profileMedia(me));
        assertTrue(waitFor(() -> "Sunset over the hill".equals(ZangiEngine.getInstance().getTransportService().getImageAndVideoByName("hill.jpg").getDescription())));
        // The row is looked up by name, not by position 0, because the preview's order after the
        // update is not assumed.
        assertTrue(waitFor(() -> "Sunset over the hill".contentEquals(row(preview, shown(preview).indexOf("hill")).descriptionView.getText())));
    }
}
