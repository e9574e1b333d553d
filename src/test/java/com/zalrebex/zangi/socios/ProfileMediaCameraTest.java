package com.zalrebex.zangi.socios;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.screens.sms.TakePhotoActivity;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;

/**
 * My profile's media page: the add-a-picture tile's "take a photo" opens the camera, and the shot,
 * saved on the profile media screen, is uploaded to my profile and shown on the page. (A class of
 * its own: FileProvider keeps the storage roots of a run's first test for the tests after it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ProfileMediaCameraTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aPhotoTakenWithTheCameraIsUploadedAndShown() throws Exception {
        String me = SignedInHome.signUp("profile.camera@example.org");
        // the device's camera app, and the user's leave to use it and the storage
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A resolvable handler for ACTION_IMAGE_CAPTURE, so the app finds a camera to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Activity profile = ProfileMediaAddTest.openMyProfile(SignedInHome.openMoreTab());
        ProfileMediaAddTest.tapAddTile(profile, false);
        // Entry 0 of the chooser is "take"; it opens TakePhotoActivity, which then asks the camera
        // for a shot.
        Activity take = ProfileMediaAddTest.chooserEntry(profile, 0);
        assertTrue(take instanceof TakePhotoActivity);

        // the camera saves its shot where it is asked to
        Intent capture = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.YELLOW);
        // The shot is written to the EXTRA_OUTPUT URI, as a camera app would write it.
        try (OutputStream out = take.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data is null: the app must read the shot from the output location, not from the
        // result intent.
        shadowOf(take).receiveResult(capture, Activity.RESULT_OK, null);
        ProfileMediaAddTest.save(profile, take);

        assertEquals(1, ServerStandIn.profileMedia(me).size());
        String name = ServerStandIn.profileMedia(me).get(0);
        assertNotNull(ServerStandIn.storedFile("sociosprofile", me + "/photos/" + name));
        // The grid shows the shot by its path in the app's temp dir, under the name the server
        // stored.
        String path = new File(StoragePaths.INSTANCE.getTempDir(), name).getPath();
        assertTrue(waitFor(() -> ProfileMediaAddTest.position(profile, path) >= 0));
    }
}
