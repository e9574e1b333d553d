package com.zalrebex.zangi.screens.settings.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A user whose monthly subscription the server holds (the test records the purchase) opens the
 * premium screen on "my subscriptions", which lists it.
 */
@RunWith(RobolectricTestRunner.class)
public class MyPremiumsTest {

    @Test
    public void myPremiumsListsTheOwnedSubscription() {
        // A 30-day subscription is recorded at the server before the sign-in check, so the screen
        // opens on my subscriptions rather than the offers.
        PremiumScreens.signUpAndConnect("owner@example.org", 30);
        PremiumActivity premium = PremiumScreens.open();
        assertTrue(premium.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof MyPremiumsFragment);
        // The first RecyclerView in the window is taken as the owned list. One subscription gives
        // one row.
        RecyclerView owned = SignedInHome.find(premium.getWindow().getDecorView(), RecyclerView.class);
        assertEquals(1, owned.getAdapter().getItemCount());
    }
}
