package com.zalrebex.zangi.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainActivity;
import com.zalrebex.zangi.core.data.registration.RegistrationInfo;
import com.zalrebex.zangi.core.model.http.EmailRegistrationResponse;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.managers.RegistrationManager;
import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.socios.model.SociosMenuItem;
import com.zalrebex.zangi.socios.screens.ScSettingsRecyclerViewItem;
import com.zalrebex.zangi.stubs.ServerStandIn;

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

/**
 * A user signed up at the server stand-in (session stored as the registration screens store it) signs out
 * from the home screen's more tab, and the app starts again at the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    private ActivityController<HomeActivity> home;
    private ActivityController<MainActivity> launcher;

    @After
    public void tearDown() {
        if (launcher != null) {
            launcher.destroy();
        }
        if (home != null && !home.get().isDestroyed()) {
            home.destroy();
        }
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void signingOutReturnsToTheLoginScreen() {
        HttpRequestService http = HttpRequestService.getInstance();
        String email = "leaving@example.org";
        http.validateByEmail(email, "AM", false);
        EmailRegistrationResponse account = http.signInByEmail("AM", "robolectric", "15", "1.0", "android", "",
                ServerStandIn.sentPin(email), email, "1", "en", false).getBody();
        RegistrationInfo info = new RegistrationInfo();
        info.setUserId(account.getUsername());
        info.setEmail(email);
        RegistrationManager.saveRegistrationInfo(info, null, null, "374", "Armenia", "AM", true,
                account.getDeviceToken(), null);
        // frames at a display's pace: the tab views lay themselves out again on every frame
        ShadowChoreographer.setPaused(true);
        this.home = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = this.home.get();
        ((TabLayout) home.findViewById(R.id.tab_layout)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View signOut = row(home.getWindow().getDecorView(), SociosMenuItem.SIGN_OUT);
        assertNotNull(signOut);
        signOut.performClick();
        Dialog confirm = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            TextView message = shown.findViewById(android.R.id.message);
            if (shown.isShowing() && message != null
                    && home.getString(R.string.sign_out_text).contentEquals(message.getText())) {
                confirm = shown;
            }
        }
        assertNotNull(confirm);
        confirm.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isFinishing());
        this.home.destroy();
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
