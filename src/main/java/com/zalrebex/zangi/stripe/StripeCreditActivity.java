/*
 * Screen that charges a fixed credit amount to a card entered by the user. On every resume it
 * fetches a publishable key from the server in the background, and it closes itself if that
 * request fails. The "credit" intent extra picks the amount in cents and fills the total label.
 * The card widget's completion callbacks enable the pay button only while the card validates and
 * an amount is set. A press tokenizes the card with the Stripe SDK and then sends the token id and
 * the amount to the server in a second background task, which closes the screen on success and
 * shows a toast otherwise; both tasks are kept in fields so the lifecycle methods can cancel them.
 */
package com.zalrebex.zangi.stripe;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.NotificationHelper;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.zangi.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.ToastUtils;
import com.stripe.android.exception.CardException;
import com.stripe.android.view.CardInputWidget;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.Stripe;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputListener;

import java.util.Locale;

public class StripeCreditActivity extends AppModeNotifierActivity {
    private static String TAG = StripeCreditActivity.class.getCanonicalName();
    private final Integer tempid = 18766;
    private static double balancePrice = -1;
    private Toolbar toolbar;
    private RelativeLayout progressBar;
    private Button payButton;
    private TextView totalText;
    /**
     * Stays null until checkPublishKey succeeds, and the pay click refuses to tokenize while it is
     * empty.
     */
    private String publishKey = null;
    /**
     * Stays 0 when the credit extra is missing or matches none of the known labels, and in that
     * case the pay button is never enabled.
     */
    private long amountCents = 0;
    CardInputWidget ciW;
    private ScrollView stripeScroll;
    LinearLayoutManager layoutManager;

    /**
     * Both tasks are kept so they can be cancelled: the key task in onPause and onDestroy, the
     * payment task only in onDestroy.
     */
    private AsyncTask checkKeyTask = null;
    private AsyncTask makePaymentTask = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stripe_credit_activity);
        // The shadow view may be absent from the layout, so it is only hidden when it is found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.stripe_title);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null for
        // these calls.
        getSupportActionBar().setHideOnContentScrollEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // May be null; the amount and the total label are only set further down when it is
        // present.
        String credit = getIntent().getStringExtra("credit");

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        progressBar = findViewById(R.id.progress_bar);
        payButton = findViewById(R.id.pay_credit_button);
        stripeScroll = findViewById(R.id.stripe_scroll);
        totalText = findViewById(R.id.total_pay_text);

        // Starts disabled; the card listener and checkCardAndAmountIsValid turn it on once a valid
        // card and a nonzero amount are present.
        payButton.setEnabled(false);


        ciW = findViewById(R.id.card_input_widget);
        // Each completed field re-runs the enable check; focus changes are ignored.
        ciW.setCardInputListener(new CardInputListener() {
            @Override
            public void onFocusChange(CardInputListener.FocusField focusField) {

            }

            @Override
            public void onCvcComplete() {
                checkCardAndAmountIsValid();
            }

            @Override
            public void onExpirationComplete() {
                checkCardAndAmountIsValid();
            }

            @Override
            public void onCardComplete() {
                checkCardAndAmountIsValid();
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ciW == null) {
                    ToastUtils.showToast(StripeCreditActivity.this, R.string.stripe_invalid_card);
                    return;
                }
                // Refreshes the button state but does not stop this click; the card is validated
                // again just below.
                checkCardAndAmountIsValid();

                Card card = ciW.getCard();
                // getCard can return null while the widget's input is incomplete, so null is
                // handled like an invalid card.
                if (card != null && card.validateCard()) {
                    // Both the fetched key and a connected signalling service are required;
                    // otherwise only the generic not-connected toast is shown.
                    if (!StringUtils.isEmpty(publishKey) && NotificationHelper.getInstance().getSignallingService().isConnected()) {
                        hideKeyPad(ciW);
                        // The progress bar is hidden again either in onError or when the payment
                        // task finishes.
                        showProgressBar();
                        // A new SDK client is built on each press with the key currently held.
                        Stripe stripe = new Stripe(getBaseContext(), publishKey);
                        stripe.createCardToken(card, new ApiResultCallback<Token>() {
                            @Override
                            public void onSuccess(Token token) {
                                // Only the token id and the amount reach the server, and
                                // connectivity is checked again because it may have dropped while
                                // the token was being created.
                                if (amountCents > 0) {
                                    if (NotificationHelper.getInstance().getSignallingService().isConnected()) {
                                        makeStripePayment(token.getId(), amountCents);
                                    } else {
                                        ToastUtils.showToast(StripeCreditActivity.this, R.string.not_connected_system_error);
                                    }
                                }
                            }

                            @Override
                            public void onError(Exception error) {
                                // Show localized error message
                                if (error instanceof CardException) {
                                    ToastUtils.showToast(StripeCreditActivity.this, R.string.stripe_invalid_card);
                                } else {
                                    ToastUtils.showToast(StripeCreditActivity.this, R.string.stripe_something_wrong);
                                }
                                hideProgressBar();
                            }
                        });
                    } else {
                        ToastUtils.showToast(StripeCreditActivity.this, R.string.not_connected_system_error);
                    }
                } else {
                    ToastUtils.showToast(StripeCreditActivity.this, R.string.stripe_invalid_card);
                }
            }
        });

        // Example: "$4.99" sets 499 cents and the label reads the stripe_total string followed by
        // " $4.99".
        if (credit != null) {
            // Maps the selected credit label to its amount in cents
            switch (credit) {
                case "$1.00":
                    amountCents = 100;
                    break;
                case "$4.99":
                    amountCents = 499;
                    break;
                case "$9.99":
                    amountCents = 999;
                    break;
            }
            String textString = getResources().getString(R.string.stripe_total);
            // The raw extra is shown even when it matched no case, in which case amountCents stays
            // 0.
            totalText.setText(textString + " " + credit);
        }

    }

    /**
     * Uses the given view's window token to close the soft keyboard; a null view is skipped.
     */
    protected void hideKeyPad(View v) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        // Both tasks are cancelled before teardown so their onPostExecute does not touch a
        // destroyed activity.
        cancelAsyncTasks();
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like back; the item is still passed to super afterwards.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the anonymous task callbacks close the screen.
     */
    private void finishActivity() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending key request is cancelled here so that its onPostExecute does not run against
        // a paused activity. A running payment is left to finish so that its result is still
        // handled after resume.
        if (checkKeyTask != null) {
            checkKeyTask.cancel(true);
            checkKeyTask = null;
        }
    }

    /**
     * Opens the link stored in the application_link string resource through an ACTION_VIEW intent.
     */
    private void redirectToZangiWab() {
        Uri zangiWab = Uri.parse(getString(R.string.application_link));
        Intent following = new Intent(Intent.ACTION_VIEW, zangiWab);
        startActivity(following);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The key is fetched again on each resume because onPause cancels any pending fetch; an
        // already stored key stays until it is replaced.
        checkPublishKey();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * cancel(true) also interrupts the background thread, and a cancelled AsyncTask skips
     * onPostExecute; the fields are cleared so a later cancel does nothing.
     */
    private void cancelAsyncTasks() {
        if (checkKeyTask != null) {
            checkKeyTask.cancel(true);
            checkKeyTask = null;
        }
        if (makePaymentTask != null) {
            makePaymentTask.cancel(true);
            makePaymentTask = null;
        }
    }

    /**
     * The null checks let these be called before the layout views are bound.
     */
    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void checkPublishKey() {
        // Runs on the application's shared executor instead of AsyncTask's default serial one.
        checkKeyTask = new AsyncTask<Void, Boolean, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... voids) {
                return HttpRequestService.getInstance().getStripeKey();
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                // A null result and a failed result are treated the same: without a key the screen
                // cannot pay, so it shows a toast and closes.
                if (result != null) {
                    if (result.isOk()) {
                        publishKey = result.getBody();
                    } else {
                        ToastUtils.showToast(StripeCreditActivity.this, R.string.not_connected_system_error);
                        finishActivity();
                    }
                } else {
                    ToastUtils.showToast(StripeCreditActivity.this, R.string.not_connected_system_error);
                    finishActivity();
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Enables payment only when all three conditions hold, for example a valid card with
     * amountCents 0 keeps the button disabled.
     */
    private void checkCardAndAmountIsValid() {
        if (ciW != null) {
            Card card = ciW.getCard();
            if (card != null && card.validateCard() && amountCents != 0) {
                payButton.setEnabled(true);
            } else {
                payButton.setEnabled(false);
            }
        } else {
            payButton.setEnabled(false);
        }
    }

    private void makeStripePayment(final String tokenId, final long amount) {
        // Stored so onDestroy can cancel it; onPause leaves it running.
        makePaymentTask = new AsyncTask<Void, Boolean, ServiceResult<String>>() {
            @Override
            protected ServiceResult<String> doInBackground(Void... voids) {
                return HttpRequestService.getInstance().makeStripePayment(tokenId, amount);
            }

            @Override
            protected void onPostExecute(ServiceResult<String> result) {
                // Hidden first, so the progress bar clears on every outcome below.
                hideProgressBar();
                if (result != null) {
                    if (result.isOk()) {
                        // Success closes the screen without any message.
                        finishActivity();
                    } else if (!StringUtils.isEmpty(result.getMessage())) {
                        BaseCallScreenFragment.showCustomToast(StripeCreditActivity.this, result.getMessage());
                    } else {
                        ToastUtils.showToast(StripeCreditActivity.this, R.string.stripe_something_wrong);
                    }
                } else {
                    ToastUtils.showToast(StripeCreditActivity.this, R.string.not_connected_system_error);
                }
            }
        }.executeOnExecutor(MainApplication.Companion.getExecutor());
    }

    /**
     * Opens the credit information screen through the shared screen service.
     */
    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseCallScreenFragment.getScreenService().openScreen(AboutCreditFragment.class);
        }
    };

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks that the network is active before opening the rates screen, reading the
            // language from the default locale.
            if (NotificationHelper.getInstance().getNetworkService().isActive()) {
                String language = Locale.getDefault().getLanguage();
                showZangiRates(language);
            } else {
                ToastUtils.showToast(StripeCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    /**
     * Opens the free minutes list through the shared screen service.
     */
    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseCallScreenFragment.getScreenService().openScreen(FreeMinutesListFragment.class);
        }
    };

    private void showZangiRates(String lang) {
        Intent rates = new Intent(StripeCreditActivity.this, RatesFragmentActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is added to the rates intent before it is started.
        rates.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(rates);
    }
}
