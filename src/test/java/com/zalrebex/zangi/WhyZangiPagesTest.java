/*
 * Builds each screen under Robolectric, recreates it as a rotation would, and collects the view
 * class of every page its fragment manager holds; four distinct classes mean no page came back
 * showing another page's content. The getting-started check first steps Back to the intro that the
 * recreated login screen keeps, then counts that intro's child pages the same way.
 */
package com.zalrebex.zangi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.zalrebex.zangi.screens.register.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The four feature pages and the four getting-started pages, also when the system recreates the screen (a rotation). */
@RunWith(RobolectricTestRunner.class)
public class WhyZangiPagesTest {

    @Test
    public void recreatedPagesKeepTheirOwnContent() {
        // setup() takes the activity to resumed and recreate() rebuilds it from saved state, so
        // the fragments read below are the restored ones.
        WhyZangiFragmentActivity screen = Robolectric.buildActivity(WhyZangiFragmentActivity.class).setup().recreate().get();
        Set<Class<?>> pages = new HashSet<>();
        for (Fragment page : screen.getSupportFragmentManager().getFragments()) {
            // A set of view classes collapses pages that show the same content into one entry,
            // which drops the count below four.
            pages.add(page.requireView().getClass());
        }
        assertEquals(4, pages.size());
    }

    @Test
    public void recreatedGettingStartedPagesKeepTheirOwnContent() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        // the screen opens the intro anew over the restored one, which Back shows again
        login.onBackPressed();
        // Idling the main looper runs the transaction Back queued, so the intro can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment intro = login.getSupportFragmentManager().findFragmentByTag(LoginActivity.LoginScreenType.GETTING_STARTED.toString());
        Set<Class<?>> pages = new HashSet<>();
        for (Fragment page : intro.getChildFragmentManager().getFragments()) {
            pages.add(page.requireView().getClass());
        }
        assertEquals(4, pages.size());
    }
}
