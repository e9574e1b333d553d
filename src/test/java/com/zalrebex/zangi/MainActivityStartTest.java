package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.register.RegistrationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: Robolectric creates MainApp from the manifest, then the launcher MainActivity
 * sends a new install to the login screen and a stored session to HomeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Null when setup threw before the assignment; otherwise the activity is taken through
        // destroy between tests.
        if (controller != null) {
            controller.destroy();
        }
        // Cleared after every test, so the next one starts as a new install whichever test ran
        // before it.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void newInstallOpensLoginScreen() {
        // The launcher's routing is checked inside the application built from the manifest, not a
        // plain Application.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApp);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs create through resume, so the launcher has already chosen its next screen;
        // the shadow only records that intent.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();

        assertNotNull(next);
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // The extra key is spelled out as the launcher puts it; renaming it there breaks this
        // check.
        assertEquals(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN,
                next.getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY"));
    }

    @Test
    public void storedSessionOpensHome() {
        // Set before the activity is built, because the launcher reads it during setup().
        SessionManager.INSTANCE.setContinue(true);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();

        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
