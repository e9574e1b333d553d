/*
 * Shows the user's call balance and lets them buy credit. onCreate picks the visible purchase
 * panel from AppConstants flags and wires the optional rows. In billing mode, onStart sets up
 * IabHelper; its setup callback runs a server purchase-limit check and then queries inventory. The
 * inventory listener builds the product list and sends any owned, unconsumed purchase to the
 * server before consuming it. Taps on a product or amount go through onButtonClick, which repeats
 * the limit check before launching billing or the Stripe screen. The balance is fetched on worker
 * threads in onResume, on GET_BALANCE_REQUEST broadcasts and on registration events, and is kept
 * in the static balancePrice.
 */
package com.zalrebex.zangi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.adapter.BuyCreditProductAdapter;
import com.zalrebex.zangi.adapter.BuyCreditStringAdapter;
import com.zalrebex.zangi.billing.utils.Base64Encoder;
import com.zalrebex.zangi.billing.utils.CreditProduct;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.IabResult;
import com.zalrebex.zangi.core.api.ApiMethod;
import com.zalrebex.zangi.core.events.RegistrationEventArgs;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.VirtualNetwork;
import com.zalrebex.zangi.core.model.http.ZangiUserBalance;
import com.zalrebex.zangi.core.services.impl.HttpRequestService;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.CallNameHolder;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.StringUtils;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.BaseCallScreenFragment;
import com.zalrebex.zangi.screens.PaidAndCreditFragment;
import com.zalrebex.zangi.screens.RatesFragmentActivity;
import com.zalrebex.zangi.screens.settings.free.minutes.FreeMinutesListFragment;
import com.zalrebex.zangi.screens.settings.more.settings.AboutCreditFragment;
import com.zalrebex.zangi.screens.settings.more.settings.PromoCodeFragment;
import com.zalrebex.zangi.screens.sms.ForwardMessageActivity;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.stripe.StripeCreditActivity;
import com.zalrebex.zangi.utils.DialogUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen for buying call credit. Exactly one purchase path is shown, chosen in onCreate by
 * AppConstants flags in this priority: in-app billing (callRecordingEnabled), a fixed Stripe
 * amount list (showMissedCalls), a button that opens the web top-up page PayPalWebViewFragment (notificationsEnabled),
 * otherwise a "payments unavailable" panel.
 */
public class BuyCreditActivity extends AppModeNotifierActivity {
    private RelativeLayout pairCreditLayout;
    private boolean isPromoCode;
    private String userNumber;
    private String userNumberBase64;
    private Toolbar toolbar;
    private RecyclerView buyCreditListView;
    private RecyclerView stripeCreditListView;
    LinearLayoutManager layoutManager;
    private LinearLayout googlePurchesLayout;
    private LinearLayout purchaseUnavailableLayout;
    private LinearLayout linkPurchesLayout;
    private Button buyCreditButton;
    private TextView purchaseCreditText;
    private RelativeLayout progressBar;
    private TextView iabInfoText;
    private TextView iabInfoTitle;
    private LinearLayout iabInfoLayout;
    private ProgressBar balanceProgress;
    private TextView balanceCount;
    private BroadcastReceiver getBalanceReceiver;
    /**
     * Request code passed to launchPurchaseFlow. onActivityResult forwards every request code
     * except 20000 to IabHelper, so this code must not equal 20000.
     */
    private final Integer tempid = 18766;
    private IabHelper iabHelper;
    /**
     * Set true only by a successful setup callback, and reset on setup failure and in destroyIab.
     * queryIab returns early while it is false, and destroyIab calls dispose only while it is
     * true.
     */
    private boolean iabStarted = false;
    /**
     * Product ids queried from billing, refilled on each initIab. Their order decides the order of
     * skudLst and therefore of the product list.
     */
    List<String> skus = new ArrayList<String>();
    /**
     * Details of the skus that the last inventory query found. validatePurchase takes price and
     * currency from here, so a purchase whose sku is absent is sent with null price and currency.
     */
    List<CreditProduct> skudLst = new ArrayList<CreditProduct>();
    IabHelper.OnIabPurchaseFinishedListener mPurchaseListener;
    IabHelper.OnConsumeFinishedListener consumeFinishedListener;
    IabHelper.OnQueryInventoryFinishedListener queryInventoryFinishedListener;
    /**
     * Main-thread handler that balanceShow uses to post view updates from its worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Static, so it is shared by every instance and survives recreation. It is -1 until a balance
     * response arrives, which the transfer listener treats as "no credit" through its > 0 test.
     */
    private static double balancePrice = -1;
    /**
     * Replaced at the end of onCreate with the transport service's virtual networks. The buy
     * button reads the field at click time, so it sees that later value.
     */
    private List<VirtualNetwork> networkList = new ArrayList<>();

    private static String TAG = BuyCreditActivity.class.getCanonicalName();

    /**
     * Weak, so this static holder does not keep a destroyed activity alive. setInstance swaps in a
     * new reference rather than mutating this one.
     */
    private static WeakReference<BuyCreditActivity> thisWeak = new WeakReference<BuyCreditActivity>(null);

    private BaseCallScreenFragment mBaseScreen;

    /**
     * Selects the text shown by showIabInfo. checkPurchaseLimit uses NO_CONNECTION when it gets no
     * result and NO_SERVER for a non-ok result. It uses LIMIT_REACHED when the server answers
     * false. NO_PLAY_MARKET covers failures of billing setup or the inventory query.
     */
    public enum IabInfoType {
        NO_CONNECTION,
        NO_SERVER,
        NO_PLAY_MARKET,
        LIMIT_REACHED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_credit_activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View shadow = findViewById(R.id.toolbar_shadow);
            if (shadow != null) {
                shadow.setVisibility(View.GONE);
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.learn_how);

        // The promo code row further down is shown only when this flag is set.
        isPromoCode = AppConstants.ratingEnabled;

        setSupportActionBar(toolbar);
        getSupportActionBar().setHideOnContentScrollEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A LinearLayoutManager can be attached to only one RecyclerView. The purchase branches
        // are exclusive, so only one list receives it: the Stripe list below, or the product list
        // in the inventory listener.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        buyCreditListView = (RecyclerView) findViewById(R.id.buy_credit_list);
        stripeCreditListView = (RecyclerView) findViewById(R.id.stripe_credit_list);
        progressBar = (RelativeLayout) findViewById(com.zalrebex.sociosnetwork.R.id.progress_bar);
        balanceProgress = (ProgressBar) findViewById(R.id.balance_loader);
        balanceCount = (TextView) findViewById(R.id.balance);
        iabInfoText = (TextView) findViewById(R.id.iab_info_text);
        iabInfoTitle = (TextView) findViewById(R.id.iab_info_title);
        iabInfoLayout = (LinearLayout) findViewById(R.id.iab_info_layout);
        purchaseCreditText = (TextView) findViewById(R.id.purchase_credit_text);
        pairCreditLayout = (RelativeLayout) findViewById(R.id.paid_credit_layout);
        pairCreditLayout.setOnClickListener(pairCreditClickListener);
        // The label is seeded from the current call name, falling back to out_call when it is
        // empty. The observer then keeps it in step. For example, an empty name formats out_call
        // into tab_purchase_info_text.
        final String strTag = CallNameHolder.INSTANCE.getCallName().getValue();
        final String textPurchase =  getResources().getString(R.string.tab_purchase_info_text);
        final String outCall = getResources().getString(R.string.out_call);
        purchaseCreditText.setText(String.format(textPurchase, TextUtils.isEmpty(strTag) ? outCall : strTag));

        // The observer is bound to this activity's lifecycle, so it stops delivering when the
        // activity is destroyed.
        CallNameHolder.INSTANCE.getCallName().observe(this, s -> {
            purchaseCreditText.setText(String.format(textPurchase, !TextUtils.isEmpty(s) ? s : outCall));
        });

        googlePurchesLayout = (LinearLayout) findViewById(R.id.google_purchess_layout);
        linkPurchesLayout = (LinearLayout) findViewById(R.id.link_purches_layout);
        buyCreditButton = (Button) findViewById(R.id.buy_credit_layout);
        purchaseUnavailableLayout = (LinearLayout) findViewById(R.id.payments_unavailable_layout);

        if (AppConstants.callRecordingEnabled) {
            // The product list itself stays empty until onStart's billing setup succeeds and the
            // inventory listener attaches the adapter.
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);
        } else if (AppConstants.showMissedCalls) {
            googlePurchesLayout.setVisibility(View.VISIBLE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.GONE);

            // These amounts are display strings. onButtonClick passes the tapped string unchanged
            // to StripeCreditActivity as the "credit" extra.
            List<String> stripeCredits = new ArrayList<>();
            stripeCredits.add("$1.00");
            stripeCredits.add("$4.99");
            stripeCredits.add("$9.99");
            BuyCreditStringAdapter stripeCreditAdapter = new BuyCreditStringAdapter(BuyCreditActivity.this, stripeCredits);

            stripeCreditListView.setLayoutManager(layoutManager);
            stripeCreditListView.setAdapter(stripeCreditAdapter);

            // checkPurchaseLimit first shows the progress bar and hides both lists. The Stripe
            // list reappears only when the server allows purchases; otherwise the info panel takes
            // its place.
            checkPurchaseLimit(new PurchaseLimitCallback() {
                @Override
                public void onLimitChecked() {
                    showStripePurchaseList();
                }
            });
        }  else if (AppConstants.notificationsEnabled) {
            googlePurchesLayout.setVisibility(View.GONE);
            linkPurchesLayout.setVisibility(View.VISIBLE);
            purchaseCreditText.setVisibility(View.VISIBLE);
            purchaseUnavailableLayout.setVisibility(View.GONE);

        } else {
            googlePurchesLayout.setVisibility(View.GONE);
            linkPurchesLayout.setVisibility(View.GONE);
            purchaseCreditText.setVisibility(View.GONE);
            purchaseUnavailableLayout.setVisibility(View.VISIBLE);
        }


        buyCreditButton.setOnClickListener(v->{
                    // While any virtual network is present, buying credit is blocked by a dialog
                    // and neither the top-up page nor the connectivity check is reached.
                    if (networkList != null && !networkList.isEmpty()) {
                        DialogUtils.showMessageResDialog(BuyCreditActivity.this, R.string.by_credit_alert_title, R.string.by_credit_alert_text, false);

                    } else  if (Engine.getInstance().getNetworkService().isActive()) {
                        BaseCallScreenFragment.getNavigationManager().openScreen(PayPalWebViewFragment.class);
                    } else {
                        BaseCallScreenFragment.showCustomToastRes(BuyCreditActivity.this, R.string.not_connected);
                    }
                }
        );

        RelativeLayout promoCode = (RelativeLayout) findViewById(R.id.promo_code);
        View seeOurRates = findViewById(R.id.see_our_rates);
        View myFreeMinutes = findViewById(R.id.my_free_minutes);
        View aboutCredit = findViewById(R.id.about_credit);;
        // The balance transfer row is hidden whatever the flags are, and it gets no click listener
        // here.
        findViewById(R.id.balance_transfer).setVisibility(View.GONE);

        if (isPromoCode) {
            promoCode.setVisibility(View.VISIBLE);

            promoCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Engine.getInstance().getNetworkService().isActive()) {
                        BaseCallScreenFragment.getNavigationManager().openScreen(PromoCodeFragment.class);
                    } else {
                        BaseCallScreenFragment.showCustomToastRes(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
                    }
                }
            });
        } else {
            promoCode.setVisibility(View.GONE);
        }

        if (AppConstants.videoEnabled) {
            seeOurRates.setVisibility(View.VISIBLE);
            seeOurRates.setOnClickListener(seeOurRatesOnClickListener);
        } else {
            seeOurRates.setVisibility(View.GONE);
        }

        if (AppConstants.autoSaveMedia) {
            myFreeMinutes.setVisibility(View.VISIBLE);
            myFreeMinutes.setOnClickListener(freeMinutesClickListener);
        } else {
            myFreeMinutes.setVisibility(View.GONE);
        }

        if (AppConstants.voiceEnabled) {
            aboutCredit.setVisibility(View.VISIBLE);
            aboutCredit.setOnClickListener(aboutCreditClickListener);
        } else {
            aboutCredit.setVisibility(View.GONE);
        }

        // Read after the click listeners are set. This works because the buy listener reads the
        // field only when clicked.
        networkList = ZangiEngine.getInstance().getTransportService().getVirtualNetworks();

        // Registers this activity as the static instance before registration observers can call
        // back into it.
        setInstance(this);
        addObservers();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Billing runs only in that mode. It is set up again on each start because onStop disposes
        // it, and initIab returns early if setup already succeeded.
        if (AppConstants.callRecordingEnabled) {
            try {
                initIab();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // destroyIab clears iabHelper even when setup never succeeded, so the next onStart builds
        // a fresh helper.
        try {
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static instance first, so getInstance stops returning this activity before
        // teardown.
        setInstance(null);
        super.onDestroy();
        removerObservers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the runtime type of data. A CreditProduct starts the billing flow and a String
     * opens the Stripe screen, both only after the server allows purchases. Any other non-null
     * value only hides the progress bar once the check ends.
     */
    public void onButtonClick(final Object data) {
        if (data == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        checkPurchaseLimit(new PurchaseLimitCallback() {
            @Override
            public void onLimitChecked() {
                progressBar.setVisibility(View.GONE);
                if (data instanceof CreditProduct) {
                    showPurchaseList();
                    try {
                        // The Base64 user number from initIab is passed as the extra data argument
                        // of the purchase. The result arrives at mPurchaseListener through
                        // onActivityResult.
                        iabHelper.launchPurchaseFlow(BuyCreditActivity.this, ((CreditProduct) data).getSku(), tempid,
                                mPurchaseListener, userNumberBase64);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                } else if (data instanceof String) {
                    Intent intent = new Intent(BuyCreditActivity.this, StripeCreditActivity.class);
                    intent.putExtra("credit", (String) data);
                    startActivity(intent);
                    // The limit check hid the Stripe list while it ran, so the list is shown again
                    // here.
                    showStripePurchaseList();
                }
            }
        });
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The balance is fetched on every resume and again on each GET_BALANCE_REQUEST broadcast.
        // A new receiver is made each time and unregistered in onPause, so registrations stay
        // paired.
        balanceShow(balanceCount, balanceProgress);

        getBalanceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                balanceShow(balanceCount,balanceProgress);
            }
        };

        registerReceiver(getBalanceReceiver, new IntentFilter("com.zalrebex.sociosnetwork.GET_BALANCE_REQUEST"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(getBalanceReceiver);
    }

    public static synchronized BuyCreditActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(BuyCreditActivity instance) {
        thisWeak = new WeakReference<BuyCreditActivity>(instance);
    }

    /**
     * Steps run in this order for a reason. Skus are reset first, and the user identity must exist
     * or the activity closes. Listeners are built before the helper so its callbacks have targets.
     */
    private void initIab() {

        if (iabStarted) {
            return;
        }

        skus.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");

        userNumber = PhoneUtils.getIdentityDisplayName(null);
        // Without an identity there is no user number to attach to purchases, so the screen
        // finishes instead of offering billing.
        if (null == userNumber) {
            finish();
            return;
        }

        String keyBase64 = AppConstants.iabPublicKey;
        initIabListeners();
        // The user number's bytes, in the platform default charset, are Base64-encoded for use as
        // the purchase's extra data.
        userNumberBase64 = Base64Encoder.encode(userNumber.getBytes());
        iabHelper = new IabHelper(this, keyBase64);
        // Setup is asynchronous. Only a successful result marks billing started, runs the limit
        // check and then queries the inventory.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                    showIabInfo(IabInfoType.NO_PLAY_MARKET);
                } else {
                    iabStarted = true;
                    checkPurchaseLimit(new PurchaseLimitCallback() {
                        @Override
                        public void onLimitChecked() {
                            queryIab();
                        }
                    });
                    Logger.info(TAG, "Iab setup successful");
                }
            }
        });
    }

    /**
     * Declares IabAsyncInProgressException, which onStop catches and logs.
     */
    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper != null && iabStarted) {
            iabStarted = false;
            iabHelper.dispose();
        }
        iabHelper = null;
    }

    private void initIabListeners() {
        // For a fresh purchase, validation runs with showMessage true, so a server response
        // refreshes the balance afterwards.
        mPurchaseListener = new com.zalrebex.zangi.billing.utils.IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(com.zalrebex.zangi.billing.utils.IabResult result,
                                              com.zalrebex.zangi.billing.utils.Purchase purchase) {
                if (result.isFailure()) {
                    Logger.error(TAG, "Purchase error: " + result);
                    return;
                }
                if (purchase != null) {
                    try {
                        validatePurchase(purchase, true);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                    Logger.info(TAG, "trying to validate purchased prod");
                }
            }
        };

        // Only logs. The purchase is already recorded by the server before consumeAsync is called.
        consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public void onConsumeFinished(com.zalrebex.zangi.billing.utils.Purchase purchase,
                                          com.zalrebex.zangi.billing.utils.IabResult result) {
                if (result.isFailure()) {
                    Logger.error(TAG, "Consume error: " + result);
                } else {
                    Logger.info(TAG, "consume succesful");
                }
            }
        };

        // On failure the info panel replaces the list. On success the product list is rebuilt, and
        // any purchase still owned is validated with showMessage false.
        queryInventoryFinishedListener = new IabHelper.OnQueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(com.zalrebex.zangi.billing.utils.IabResult result,
                                                 com.zalrebex.zangi.billing.utils.Inventory inventory) {
                if (result.isFailure()) {
                    Logger.error(TAG, "Query inventory error: " + result);
                    showIabInfo(IabInfoType.NO_PLAY_MARKET);
                } else {
                    showPurchaseList();
                    skudLst.clear();
                    // For each sku, its details are added before its purchase is checked. An owned
                    // sku is therefore already in skudLst when validatePurchase looks up its
                    // price. For example, if consumable_2 is owned, its details are added at index
                    // 2 just before it is validated.
                    for (int i = 0; i < skus.size(); i++) {
                        com.zalrebex.zangi.billing.utils.CreditProduct has = inventory.getSkuDetails(skus.get(i));
                        if (has != null) {
                            skudLst.add(has);
                        }
                        if (inventory.hasPurchase(skus.get(i))) {
                            final com.zalrebex.zangi.billing.utils.Purchase purchase = inventory.getPurchase(skus.get(i));
                            try {
                                validatePurchase(purchase, false);
                            } catch (IabHelper.IabAsyncInProgressException e) {
                                e.printStackTrace();
                            }
                            Logger.info(TAG, "has not consumed prods");
                        }
                    }
                    // A new adapter is attached after each successful query, so the list reflects
                    // this query only.
                    BuyCreditProductAdapter buyCreditAdapter = new BuyCreditProductAdapter(BuyCreditActivity.this, skudLst);
                    buyCreditListView.setLayoutManager(layoutManager);
                    buyCreditListView.setAdapter(buyCreditAdapter);
                }
            }
        };
    }

    final void queryIab() {
        if (!iabStarted) {
            return;
        }
        Logger.info(TAG, "Iab querying");
        try {
            // The true argument asks for product details as well as owned purchases, and skus
            // limits the query to these ids.
            iabHelper.queryInventoryAsync(true, skus, null, queryInventoryFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early if the views are not yet bound. Otherwise it hides the info panel and product
     * list and shows the Stripe list.
     */
    final void showStripePurchaseList() {
        if (iabInfoText == null || stripeCreditListView == null) {
            return;
        }
        iabInfoLayout.setVisibility(View.GONE);
        buyCreditListView.setVisibility(View.GONE);
        stripeCreditListView.setVisibility(View.VISIBLE);
        purchaseCreditText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showZangiRates(String lang) {
        // Opens the rates screen in a new task.
        Intent intent = new Intent(this, RatesFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns early if the views are not yet bound. Otherwise the chosen message replaces the
     * product list and purchase text, and the progress bar is hidden.
     */
    private void showIabInfo(IabInfoType code) {
        if (iabInfoLayout == null || buyCreditListView == null) {
            return;
        }
        switch (code) {
            case NO_CONNECTION:
                iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                iabInfoText.setText(getResources().getText(R.string.not_connected));
                break;
            case NO_SERVER:
                iabInfoTitle.setText(getResources().getText(R.string.iab_no_connection));
                iabInfoText.setText(getResources().getText(R.string.not_connected_server_error));
                break;
            case NO_PLAY_MARKET:
                iabInfoTitle.setVisibility(View.GONE);
                iabInfoText.setText(getResources().getText(R.string.iab_play_market));
                break;
            case LIMIT_REACHED:
                iabInfoTitle.setVisibility(View.GONE);
                iabInfoText.setText(getResources().getText(R.string.credit_limit_text));
                break;
            default:
                break;
        }
        iabInfoLayout.setVisibility(View.VISIBLE);
        buyCreditListView.setVisibility(View.GONE);
        purchaseCreditText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    private void showPurchaseList() {
        if (iabInfoText == null || buyCreditListView == null) {
            return;
        }
        iabInfoLayout.setVisibility(View.GONE);
        buyCreditListView.setVisibility(View.VISIBLE);
        purchaseCreditText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Hides both lists and the info panel while a request runs. Callers restore them through
     * showPurchaseList, showStripePurchaseList or showIabInfo.
     */
    private void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            iabInfoLayout.setVisibility(View.GONE);
            buyCreditListView.setVisibility(View.GONE);
            stripeCreditListView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a long custom toast from the application context. It cancels the toast held in
     * BaseCallScreenFragment.lastToast first, so at most one such toast is on screen.
     */
    private void showInfoMessage(int mess) {
        Context context = MainApplication.Companion.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View toastLayout = inflater.inflate(R.layout.toast_layout, null);
        TextView myMessage = (TextView)toastLayout.findViewById(R.id.toast_layout_text);
        myMessage.setText(mess);
        if (BaseCallScreenFragment.lastToast != null) {
            BaseCallScreenFragment.lastToast.cancel();
        }
        BaseCallScreenFragment.lastToast = new Toast(context);
        BaseCallScreenFragment.lastToast.setView(toastLayout);
        BaseCallScreenFragment.lastToast.setDuration(Toast.LENGTH_LONG);
        BaseCallScreenFragment.lastToast.show();
    }

    /**
     * Runs on the UI thread, and only when the server reports that purchases are allowed.
     */
    public interface PurchaseLimitCallback {
        void onLimitChecked();
    }

    /**
     * The request runs on a new thread and every outcome is posted back to the UI thread. No
     * result gives NO_CONNECTION, a non-ok result gives NO_SERVER, a false body gives
     * LIMIT_REACHED, and true runs the callback.
     */
    private void checkPurchaseLimit(final PurchaseLimitCallback callback) {
        showProgressBar();

        final BuyCreditActivity self = this;
        new Thread(new Runnable() {
            public void run() {
                ServiceResult<Boolean> result = null;
                try {
                    // An IOException is only logged and leaves result null, which leads to the
                    // NO_CONNECTION branch.
                    result = HttpRequestService.getInstance().checkPurchasesLimit();
                } catch (IOException e) {
                    Logger.error(TAG, "unable to make checkPurchases limit request" + e.toString());
                }
                if (self == null) {
                    return;
                } else if (null == result) {
                    self.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIabInfo(IabInfoType.NO_CONNECTION);
                        }
                    });
                    return;
                } else if (!result.isOk()) {
                    self.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showIabInfo(IabInfoType.NO_SERVER);
                        }
                    });
                    return;
                }

                // Unboxes the server's answer: true means purchases are still allowed.
                final boolean allowPurchase = result.getBody().booleanValue();
                if (self == null) {
                    return;
                }
                self.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (allowPurchase) {
                            callback.onLimitChecked();
                        } else {
                            showIabInfo(IabInfoType.LIMIT_REACHED);
                        }
                    }
                });

            }
        }).start();
    }

    /**
     * Sends the purchase's package, sku, token, price and currency to the server. The purchase is
     * consumed only if the server accepts it, and afterwards the limit check runs again before the
     * list is restored.
     */
    private void validatePurchase(com.zalrebex.zangi.billing.utils.Purchase purchase, boolean showMessage) throws IabHelper.IabAsyncInProgressException {
        if (purchase != null) {
            String price = null;
            String currency = null;
            com.zalrebex.zangi.billing.utils.CreditProduct currentProduct = null;
            for (int i = 0; i < skudLst.size(); i++) {
                if (purchase.getSku().equals(skudLst.get(i).getSku())) {
                    currentProduct = skudLst.get(i);
                    break;
                }
            }
            if (null != currentProduct) {
                // The price is sent as the decimal string of CreditProduct.getPrice; both stay
                // null when the sku is not in skudLst.
                price = String.valueOf(currentProduct.getPrice());
                currency = currentProduct.getCurrency();
            }
            ServiceResult<Boolean> responseResult = null;
            final String packageName = getPackageName();
            final String pId = purchase.getSku();
            final String pToken = purchase.getToken();

            showProgressBar();
            try {
                responseResult = HttpRequestService.getInstance().purchaseAndroid(packageName, pId, pToken, price, currency);
            } catch (Exception e) {
                Logger.error(TAG, ("Error" + e.getMessage()));
            }
            if (null != responseResult) {
                if (responseResult.isOk()) {
                    // Consuming only after the server accepts means a rejected or unsent purchase
                    // stays owned. The next inventory query then finds it and validates it again.
                    iabHelper.consumeAsync(purchase, consumeFinishedListener);
                    Logger.info(TAG, "purchase validated successfully");
                } else {
                    BaseCallScreenFragment.showCustomToastRes(this, R.string.iab_purchase_something_wrong);
                    Logger.info(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                BaseCallScreenFragment.showCustomToastRes(this, R.string.not_connected);
                Logger.info(TAG, "no connection");
            }
            checkPurchaseLimit(new PurchaseLimitCallback() {
                @Override
                public void onLimitChecked() {
                    showPurchaseList();
                }
            });
            // A fresh purchase (showMessage true) refreshes the balance whenever any response came
            // back. A replayed purchase instead shows the earlier-purchase toast, and only when
            // the server accepted it.
            if (showMessage && responseResult != null) {
                balanceShow(balanceCount, balanceProgress);
            } else if (responseResult != null && responseResult.isOk()) {
                BaseCallScreenFragment.showCustomToastRes(this, R.string.iab_purchase_earlier_purchase);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 20000 is the balance transfer screen started by
        // balanceTransferClickListener; every other code goes to IabHelper. A successful transfer
        // closes this screen.
        if (iabHelper != null && requestCode != 20000) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case 20000:
                if (RESULT_OK == resultCode) {
                    finish();
                }
                break;
        }
    }

    /**
     * Joins the stored username and password as "user:password" and encodes the UTF-8 bytes as
     * Base64 without line wraps. The result goes as the "credentials" header to the web top-up URL
     * opened in a browser. Nothing happens if either value is empty.
     */
    private void redirectToZangiWab() {
        String ivUserName = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null);
        String ivPassword = ZangiEngine.getInstance().getProfileService().getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", null);
        if (!StringUtils.isEmpty(ivUserName) && !StringUtils.isEmpty(ivPassword)) {
            try {
                ivUserName += ":" + ivPassword;
                String ivHeader = Base64.encodeToString(ivUserName.getBytes("UTF-8"), Base64.NO_WRAP);
                Uri uri = Uri.parse(ZangiWrapper.getUrlByType(ApiMethod.WEB_TOPUP.ordinal()));
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                Bundle headers = new Bundle();
                headers.putString("credentials", ivHeader);
                intent.putExtra(Browser.EXTRA_HEADERS, headers);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When online, a worker thread posts a blank label with a visible loader, fetches the balance,
     * and posts the formatted text. Offline, the label is only cleared. If the request fails, the
     * text is null, so the label stays blank and the loader stays visible.
     */
    private void balanceShow(final TextView balance, final View balanceLoader) {
        if (Engine.getInstance().getNetworkService().isActive()) {
            Thread thread = new Thread("get balance thread") {

                @Override
                public void run() {
                    super.run();
                    Logger.info(TAG, "Balance request!!!!!!!!!!");
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                balance.setText("");
                                if (balanceLoader.getVisibility() != View.VISIBLE) {
                                    balanceLoader.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                    ServiceResult<ZangiUserBalance> result = null;
                    String balanceText = null;
                    try {
                        result = HttpRequestService.getInstance().getUserBalance(true);
                    } catch (Exception e) {
                        Logger.error(TAG, "Error" + e.getMessage());
                    }
                    if (result != null && result.isOk() && result.getBody() != null && result.getBody().getBalance() != null) {
                        // Stores the balance in the static balancePrice, which the transfer check
                        // and PaidAndCreditFragment read.
                        balancePrice = result.getBody().getBalance().doubleValue();
                        // The currency code is saved only when none is stored yet, so the first
                        // reported code is kept.
                        if (getConfigurationService().getString(AppConstants.currencyCodeValueKey, "").length() < 1) {
                            getConfigurationService().putString(AppConstants.currencyCodeValueKey, result.getBody().getCurrencyCode());
                        }
                        // Formats with two decimals in the default locale. For example, a balance
                        // of 12.5 with code USD becomes "12.50 USD" in an English locale.
                        balanceText = String.format(Locale.getDefault(),"%.2f %s", balancePrice, result.getBody().getCurrencyCode());
                    }
                    if (handler != null) {
                        final String text = balanceText;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.debug(TAG, "BALANCE = " + text);
                                if (text != null) {
                                    balance.setText(text);
                                    balanceLoader.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }
            };
            thread.start();
        } else {
            balance.setText("");
       }
    }

    private View.OnClickListener pairCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(Engine.getInstance().getNetworkService().isActive()) {
                // The fragment receives the current balancePrice as a string.
                showPairAndCredit();
            } else {
                BaseCallScreenFragment.showCustomToastRes(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    private View.OnClickListener balanceTransferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Requires network, a presence connection and a balance that is not still loading. The
            // negated > 0 test sends the initial -1, zero and NaN to the no-credit dialog.
            if(Engine.getInstance().getNetworkService().isActive() && Engine.getInstance().getPresenceService().isConnected() && !balanceProgress.isShown()) {
                if (!(balancePrice > 0)) {
                    DialogUtils.showMessageResDialog(BuyCreditActivity.this, R.string.no_credit_title, R.string.no_credit_text, true);
                } else {
                    // The forward screen in transfer mode (TYP 1) picks the receiver of the balance.
                    Intent i = new Intent(BuyCreditActivity.this, ForwardMessageActivity.class);
                    i.putExtra("TYP", 1);
                    i.putExtra("balanceForTransfer", String.valueOf(balancePrice));
                    i.putExtra("currencyCode", getConfigurationService().getString(AppConstants.currencyCodeValueKey, ""));
                    startActivityForResult(i, 20000);
                }
            } else {
                showInfoMessage(R.string.iab_no_connection);
            }
        }
    };

    private View.OnClickListener aboutCreditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseCallScreenFragment.getNavigationManager().openScreen(AboutCreditFragment.class);
        }
    };

    private View.OnClickListener seeOurRatesOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Engine.getInstance().getNetworkService().isActive()) {
                showZangiRates(Locale.getDefault().getLanguage());
            } else {
                BaseCallScreenFragment.showCustomToastRes(BuyCreditActivity.this, R.string.settings_referral_nointernet_alert_text);
            }
        }
    };

    private View.OnClickListener freeMinutesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseCallScreenFragment.getNavigationManager().openScreen(FreeMinutesListFragment.class);
        }
    };


    private void addObservers() {
        // Any state other than REGISTRATION_OK blanks the balance and shows the loader.
        // REGISTRATION_OK fetches the balance again and reruns the limit check. Inside the lambda,
        // this refers to the activity passed to BuyCreditCallback.
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationId.REGISTRATION_EVENT, args -> {
            RegistrationEventArgs evArgs = (RegistrationEventArgs) args;
            switch (evArgs.getType()) {
                case UNREGISTRATION_OK:
                case REGISTRATION_INPROGRESS:
                case UNREGISTRATION_INPROGRESS:
                case UNREGISTRATION_NOK:
                case CONNECTION_NOK:
                case REGISTRATION_NOK:
                    balanceCount.setText("");
                    if (balanceProgress.getVisibility() != View.VISIBLE) {
                        balanceProgress.setVisibility(View.VISIBLE);
                    }
                    break;
                case REGISTRATION_OK:
                    balanceShow(balanceCount, balanceProgress);
                    checkPurchaseLimit(new BuyCreditCallback(this));
                    break;
            }
            // The observer is a Kotlin function type, so it must return Unit.
            return kotlin.Unit.INSTANCE;
        });
    }

    private void removerObservers() {
        // Removes this activity from all notifications it observed, pairing with addObservers in
        // onCreate.
        NotificationCenter.INSTANCE.removeObserverFromAll(this);
    }

    private void showPairAndCredit() {
        Fragment fragment = new PaidAndCreditFragment();
        Bundle bundle = new Bundle();
        // Passes the static balance as text, for example "-1.0" before any balance has arrived.
        bundle.putString("balance", String.valueOf(balancePrice));
        fragment.setArguments(bundle);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.addToBackStack(PaidAndCreditFragment.Companion.getTAG());
        ft.replace(R.id.fr_layout, fragment);
        // Allows the commit even after the activity's state has been saved, at the cost of losing
        // this transaction if the state is later restored.
        ft.commitAllowingStateLoss();
    }
}
