/*
 * Signs an account up and plants an image in a subfolder of the backgrounds folder, plus a plain
 * file beside that subfolder. It points the default-background setting at the image and sets the
 * cleanup flag, then runs the migrations. The image must be gone and the setting reset to "def",
 * even though the folder also holds a file that is not a directory.
 */
package com.zalrebex.zangi.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** The start's one-time steps on the app's files, for a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class FileMigrationManagerTest {

    @After
    public void signOut() {
        // Clears the session flag so the signed-in account does not carry into the next test.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void theBackgroundsCleanupGoesPastAPlainFileBesideTheBackgroundFolders() throws Exception {
        SignedInHome.signUp("migration.backgrounds@example.org");
        String backgrounds = StoragePaths.INSTANCE.backgroundsDirValue();
        File stale = new File(backgrounds + "pack/a1.jpg");
        // mkdirs creates the pack subfolder first; both calls must succeed, so a failed setup
        // stops here.
        assertTrue(stale.getParentFile().mkdirs() && stale.createNewFile());
        assertTrue(new File(backgrounds + ".nomedia").createNewFile());
        Engine.getInstance().getTransportService().saveSetting("DEFAULT_BACKGROUND_PATH", stale.getPath());
        // Turns on the flag under which the backgrounds cleanup is due.
        Engine.getInstance().getProfileService().setBoolean("is_to_cleare_backgrounds_1_0", true, true);

        FileMigrationManager.INSTANCE.runMigrations();

        assertFalse(stale.exists());
        assertEquals("def", Engine.getInstance().getTransportService().getStringValue("DEFAULT_BACKGROUND_PATH", null));
    }
}
