/*
 * Reacts to the purchase-limit check by choosing a purchase path from two static flags: the in-app
 * billing query when the first flag is set, otherwise the Stripe purchase list when the second is
 * set, and nothing when neither is.
 */
package com.zalrebex.zangi;

import com.zalrebex.zangi.core.utils.AppConstants;

class BuyCreditCallback implements BuyCreditActivity.PurchaseLimitCallback {
    final BuyCreditActivity activity;

    BuyCreditCallback(BuyCreditActivity buyCreditActivity) {
        this.activity = buyCreditActivity;
    }

    @Override
    public void onLimitChecked() {
        if (AppConstants.callRecordingEnabled) {
            this.activity.queryIab();
        } else if (AppConstants.showMissedCalls) {
            this.activity.showStripePurchaseList();
        }
    }
}
