package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.model.SociosMenuItem;
import com.zalrebex.zangi.socios.screens.ScSettingsRecyclerViewItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A signed-in user signs out from the home screen's more tab and the app starts again at the login screen. */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private ActivityController<MainActivity> launcher;

    @After
    public void tearDown() {
        if (launcher != null) {
            launcher.destroy();
        }
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void signingOutReturnsToTheLoginScreen() {
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
        SessionManager.INSTANCE.setContinue(true);
        ShadowChoreographer.setPaused(true);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View signOut = row(home.getWindow().getDecorView(), SociosMenuItem.SIGN_OUT);
        assertNotNull(signOut);
        signOut.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        controller.destroy();
        // the app starts again at its launcher, and at nothing else
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(restart);
        for (Intent started = restart; started != null;
                started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        }

        launcher = Robolectric.buildActivity(MainActivity.class, restart).setup();
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RegistrationActivity.StackEnum.SHOW_SC_LOGIN_SCREEN,
                next.getSerializableExtra(RegistrationActivity.BUNDLE_REGISTRATION_ENUM_KEY));
    }

    /** The more tab's row for the menu item. */
    private static View row(View view, SociosMenuItem item) {
        if (view instanceof ScSettingsRecyclerViewItem && view.getTag() == item) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View row = row(group.getChildAt(i), item);
                if (row != null) {
                    return row;
                }
            }
        }
        return null;
    }
}
