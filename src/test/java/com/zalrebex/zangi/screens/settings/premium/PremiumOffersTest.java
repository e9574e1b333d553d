package com.zalrebex.zangi.screens.settings.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.core.managers.PremiumManager;
import com.zalrebex.zangi.screens.settings.SignedInHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A new user, whom the server's subscription check leaves unpaid, opens the premium screen: it lists
 * the offers and their benefits, and buying the monthly one gets the store's unpaid answer.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumOffersTest {

    @Test
    public void aNewUserSeesTheOffersAndAPurchaseStaysUnpaid() {
        // A value of 0 records no subscription, so the sign-in check leaves the user unpaid.
        PremiumScreens.signUpAndConnect("offers@example.org", 0);
        assertFalse(PremiumManager.INSTANCE.isPremium());
        PremiumActivity premium = PremiumScreens.open();
        assertTrue(premium.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PremiumFragment);
        assertEquals(premium.getString(R.string.free_trial), PremiumScreens.text(premium, R.id.tv_free_trial));
        assertEquals(premium.getString(R.string.monthly), PremiumScreens.text(premium, R.id.tv_monthly));
        assertEquals(premium.getString(R.string.premium_page_txt_3), PremiumScreens.text(premium, R.id.text3_id));

        // The store's answer arrives through the looper. After one idle, the toast holds the
        // subscription error, the user is still not premium and the offers screen stays.
        premium.findViewById(R.id.tv_monthly).performClick();
        SignedInHome.idle();
        assertEquals(premium.getString(R.string.subscription_error_text), ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.INSTANCE.isPremium());
        assertTrue(premium.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PremiumFragment);
    }
}
