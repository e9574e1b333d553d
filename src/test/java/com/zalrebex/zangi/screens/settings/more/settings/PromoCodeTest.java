package com.zalrebex.zangi.screens.settings.more.settings;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.BuyCreditActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

/**
 * A signed-in user enters promo codes from the buy credit screen: a code the server does not know
 * is refused, one it knows is accepted and credits the account.
 */
@RunWith(RobolectricTestRunner.class)
public class PromoCodeTest {

    @Test
    public void aKnownPromoCodeIsAcceptedAndAnUnknownOneRefused() {
        ServerStandIn.addPromoCode("SPRING2026", 1.5);
        String user = VirtualNetworkLinkTest.signUpAndConnect("promo@example.org");
        // Paused as in SignedInHome.openTab, so views are not laid out again on every frame while
        // the looper runs.
        ShadowChoreographer.setPaused(true);
        BuyCreditActivity buyCredit = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        buyCredit.findViewById(R.id.promo_code).performClick();
        Activity screen = SignedInHome.startNext();
        PromoCodeFragment promo = (PromoCodeFragment) SignedInHome.shownIn(screen);
        EditText code = promo.getView().findViewById(R.id.code_place_holder);

        code.setText("NOSUCHCODE");
        shadowOf(screen).clickMenuItem(R.id.done_button);
        String refused = screen.getString(R.string.settings_promo_code_incorrect_server_alert_text);
        // The server answers asynchronously, so the test waits for the toast instead of reading it
        // at once.
        assertTrue(waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        // A refused code leaves the credit at 0.0. A delta of 0 requires exact equality.
        assertEquals(0.0, ServerStandIn.credit(user), 0);

        code.setText("SPRING2026");
        shadowOf(screen).clickMenuItem(R.id.done_button);
        String accepted = screen.getString(R.string.settings_promo_code_success_alert_title);
        assertTrue(waitFor(() -> accepted.equals(ShadowToast.getTextOfLatestToast())));
        // The refused code added nothing, so the credit equals exactly the accepted code's 1.5.
        assertEquals(1.5, ServerStandIn.credit(user), 0);
    }
}
