package com.zalrebex.zangi.socios;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalrebex.zangi.managers.SessionManager;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** From the start signed in, the home tab lists the members the server holds. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    @After
    public void signOut() {
        SessionManager.INSTANCE.setContinue(false);
    }

    @Test
    public void theHomeFeedShowsAnotherMember() throws Exception {
        HomeActivity activity = SignedInStart.openHome("ani.home", "home.feed@example.org");
        View window = activity.getWindow().getDecorView();

        assertTrue(SignedInStart.waitFor(() -> SignedInStart.showsText(window, "ani.home")));
    }
}
