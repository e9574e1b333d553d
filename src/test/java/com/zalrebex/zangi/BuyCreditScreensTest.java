package com.zalrebex.zangi;

import static com.zalrebex.zangi.SignedInSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.core.utils.CreditListInoItem;
import com.zalrebex.zangi.screens.PaidAndCreditFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.SignedInHome;
import com.zalrebex.zangi.stubs.ServerStandIn;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The buy credit screen of a signed-in user, as the call screen opens it when a call out finds no
 * credit: the store's products, a purchase the store does not take, and the screens it opens: the
 * rates, the credit history and the free minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCreditScreensTest {

    @Test
    public void theRatesScreenShowsTheServersRateForTheUsersCountry() {
        ServerStandIn.addRate("AM", "374", "Armenia", 0.12, 0.08);
        BuyCreditActivity buyCredit = openBuyCredit("rates@example.org");

        buyCredit.findViewById(R.id.see_our_rates).performClick();
        // startNext gives the activity the click just started.
        RatesFragmentActivity rates = (RatesFragmentActivity) SignedInHome.startNext();
        TextView mobile = rates.findViewById(R.id.mobile_price);
        // The prices arrive asynchronously; the field turning visible shows they have loaded.
        assertTrue(waitFor(() -> mobile.getVisibility() == View.VISIBLE));
        assertEquals("Armenia", ((TextView) rates.findViewById(R.id.country_name)).getText().toString());
        // Four decimals, then the currency. Anything after that isn't checked.
        assertTrue(mobile.getText().toString().startsWith("0.1200 USD"));
        assertTrue(((TextView) rates.findViewById(R.id.landline_price)).getText().toString().startsWith("0.0800 USD"));
    }

    @Test
    public void theStoresProductsAreListedAndAPurchaseStaysUnpaid() {
        IabHelper.addProduct(new CreditProduct("zangi.inapp.consumable_1", "$4.99 credit", "$4.99", 4_990_000L, "USD"));
        IabHelper.addProduct(new CreditProduct("zangi.inapp.consumable_2", "$9.99 credit", "$9.99", 9_990_000L, "USD"));
        // Signed up before the screen opens, so the screen shows this account's balance.
        String user = SignedInSession.signUp("buyer@example.org").getUsername();
        BuyCreditActivity buyCredit = openBuyCredit();

        RecyclerView products = buyCredit.findViewById(R.id.buy_credit_list);
        assertTrue(waitFor(() -> products.getAdapter() != null));
        assertEquals(View.VISIBLE, products.getVisibility());
        // One row for each product added above.
        assertEquals(2, products.getAdapter().getItemCount());
        // the screen's window has no size here: the list is given one to lay out its buttons
        products.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // After layout the list has children, and getChildAt(0) is the first product.
        products.layout(0, 0, 1080, 300);
        Button product = products.getChildAt(0).findViewById(R.id.buy_credit_button);
        assertEquals("$4.99 credit", product.getText().toString());

        // the store takes no payment: the screen stays on the products and the credit stays nothing
        product.performClick();
        // The progress bar going back to GONE marks the purchase attempt as over.
        View progress = buyCredit.findViewById(R.id.progress_bar);
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE));
        assertEquals(View.VISIBLE, products.getVisibility());
        // A delta of 0: the account's credit must be exactly zero.
        assertEquals(0.0, ServerStandIn.credit(user), 0);
        // Formatted with the default locale, so the expected decimal mark follows the device's.
        assertEquals(String.format(Locale.getDefault(), "%.2f USD", 0.0),
                ((TextView) buyCredit.findViewById(R.id.balance)).getText().toString());
    }

    @Test
    public void theCreditHistoryListsTheServersEntries() {
        String user = SignedInSession.signUp("history@example.org").getUsername();
        ServerStandIn.addCredit(user, 2.5, "Welcome credit");
        BuyCreditActivity buyCredit = openBuyCredit();

        assertEquals(String.format(Locale.getDefault(), "%.2f USD", 2.5),
                ((TextView) buyCredit.findViewById(R.id.balance)).getText().toString());
        buyCredit.findViewById(R.id.paid_credit_layout).performClick();
        // Runs the pending fragment transaction before the fragment is looked up.
        SignedInHome.idle();
        PaidAndCreditFragment history = (PaidAndCreditFragment) buyCredit.getSupportFragmentManager().findFragmentById(R.id.fr_layout);
        assertTrue(waitFor(() -> history.model.getRecyclerAdapterPag2().getCreditItems() != null));
        List<CreditListInoItem> entries = history.model.getRecyclerAdapterPag2().getCreditItems();
        assertEquals(1, entries.size());
        assertEquals("Welcome credit", entries.get(0).getMethod());
        // The amount is text with two decimals: 2.5 gives "2.50".
        assertEquals("2.50", entries.get(0).getAmount());
    }

    @Test
    public void theFreeMinutesScreenShowsTheAccountsFreeTime() {
        String user = SignedInSession.signUp("minutes@example.org").getUsername();
        // 150 is expected to show as 2.50 minutes, that is 150 / 60.
        ServerStandIn.addFreeTime(user, 150);
        BuyCreditActivity buyCredit = openBuyCredit();

        buyCredit.findViewById(R.id.my_free_minutes).performClick();
        TextView minutes = SignedInHome.startNext().findViewById(R.id.free_minutes_count);
        // No locale is given, so String.format uses the device default.
        String shown = String.format("%.2f %s", 2.5, buyCredit.getString(R.string.min_text_mining));
        assertTrue(waitFor(() -> shown.contentEquals(minutes.getText())));
    }

    /** Signs an account up and opens the buy credit screen, once it shows the account's balance. */
    private static BuyCreditActivity openBuyCredit(String email) {
        SignedInSession.signUp(email);
        return openBuyCredit();
    }

    private static BuyCreditActivity openBuyCredit() {
        // Frame callbacks are paused before the screen is built.
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume.
        BuyCreditActivity screen = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        TextView balance = screen.findViewById(R.id.balance);
        // Returns only once the balance has text, so each test starts from a loaded screen.
        assertTrue(waitFor(() -> balance.getText().length() > 0));
        return screen;
    }
}
