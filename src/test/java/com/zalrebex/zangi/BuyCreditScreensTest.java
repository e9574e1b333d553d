package com.zalrebex.zangi;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The buy credit screen of a signed-in user, as the call screen opens it when a call out finds no
 * credit, and the screens it opens: the rates.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditScreensTest {

    @Test
    public void theRatesScreenShowsTheServersRateForTheUsersCountry() {
        ServerStandIn.addRate("AM", "374", "Armenia", 0.12, 0.08);
        BuyCreditActivity buyCredit = openBuyCredit("rates@example.org");

        buyCredit.findViewById(R.id.see_our_rates).performClick();
        RatesFragmentActivity rates = (RatesFragmentActivity) SignedInHome.startNext();
        TextView mobile = rates.findViewById(R.id.mobile_price);
        assertTrue(waitFor(() -> mobile.getVisibility() == View.VISIBLE));
        assertEquals("Armenia", ((TextView) rates.findViewById(R.id.country_name)).getText().toString());
        assertTrue(mobile.getText().toString().startsWith("0.1200 USD"));
        assertTrue(((TextView) rates.findViewById(R.id.landline_price)).getText().toString().startsWith("0.0800 USD"));
    }

    /** Signs an account up and opens the buy credit screen, once it shows the account's balance. */
    private static BuyCreditActivity openBuyCredit(String email) {
        SignedInSession.signUp(email);
        ShadowChoreographer.setPaused(true);
        BuyCreditActivity screen = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        TextView balance = screen.findViewById(R.id.balance);
        assertTrue(waitFor(() -> balance.getText().length() > 0));
        assertEquals(String.format(java.util.Locale.getDefault(), "%.2f %s", 0.0, "USD"), balance.getText().toString());
        return screen;
    }
}
