package com.zalrebex.zangi.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.managers.SessionManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * A signed-in user's home: HomeActivity through its base activities, its layout and theme, with the
 * five tabs and the chats tab's text from the app's strings.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Kept so signOut can destroy the activity. It stays null when a test fails before building
     * one.
     */
    private ActivityController<HomeActivity> controller;

    @After
    public void signOut() {
        if (controller != null) {
            controller.destroy();
        }
        // Clears the session flag, so a later test does not start as a continued session.
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void aSignedInUserSeesTheFiveTabs() {
        ZangiEngine.getInstance().getProfileService()
                .setString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "37400000001", true);
        // Together with the username above, this lets HomeActivity open as it does for a signed-in
        // user.
        SessionManager.INSTANCE.setContinue(true);
        // frames at a display's pace: the tab views lay themselves out again on every frame
        ShadowChoreographer.setPaused(true);

        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // Runs the main-looper tasks due within the next second, so posted work finishes before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(5, tabs.getTabCount());
        // Index 1, the second tab, is chats.
        assertEquals("chats", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull((Toolbar) activity.findViewById(R.id.toolbar));
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.no_messages_title)));
        TypedValue primary = new TypedValue();
        // resolveAttribute fails when the theme has no colorPrimary. Otherwise data holds the
        // resolved color, which must equal the app's main color.
        assertTrue(activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true));
        assertEquals(activity.getColor(R.color.app_main_color), primary.data);
    }

    /**
     * Depth-first search for a TextView whose text equals this text exactly.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
