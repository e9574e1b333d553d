// Stand-in for the in-app billing helper over Google Play's billing service, which cannot be had
// here. The store is reached and lists the products it offers (a test adds them with addProduct,
// as the store's operator would), but it takes no payment: any purchase or consume answers
// BILLING_UNAVAILABLE, so nothing is ever bought or owned. Only the members the app calls.
package com.zalrebex.zangi.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    /** The products the store offers, by product id. */
    private static final Map<String, CreditProduct> catalog = new LinkedHashMap<>();

    private boolean disposed = false;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** Has the store offer a product. */
    public static synchronized void addProduct(CreditProduct product) {
        catalog.put(product.getSku(), product);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (listener != null) {
            listener.onIabSetupFinished(disposed ? unavailable() : new IabResult(0, "Setup successful."));
        }
    }

    /** The details of the asked products that the store offers; no purchase is ever owned. */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus,
                                    OnQueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        if (listener == null) return;
        if (disposed) {
            listener.onQueryInventoryFinished(unavailable(), null);
            return;
        }
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : moreItemSkus) {
                if (querySkuDetails && catalog.containsKey(sku)) inventory.addProduct(catalog.get(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        if (listener != null) {
            listener.onIabPurchaseFinished(unavailable(), null);
        }
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        if (listener != null) {
            listener.onConsumeFinished(purchase, unavailable());
        }
    }

    /** No purchase flow is ever started, so no activity result belongs to this helper. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() throws IabAsyncInProgressException {
        disposed = true;
    }

    private IabResult unavailable() {
        return new IabResult(disposed ? IABHELPER_ERROR_BASE : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                disposed ? "IAB helper is disposed." : "Billing service unavailable on device.");
    }
}
