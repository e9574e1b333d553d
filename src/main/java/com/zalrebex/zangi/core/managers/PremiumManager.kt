package com.zalrebex.zangi.core.managers

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.screens.ToastUtils

object PremiumManager {
    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    val noSubscribedTransferMaxSize: Long = 50L * 1024 * 1024

    var isPremium: Boolean = false

    /**
     * These alert and status methods other than showAlertError have empty bodies, so calling them
     * does nothing, and setPremiumStatus leaves isPremium unchanged.
     */
    fun showIosVersionAlert() {}

    /** Tells the user that a subscription purchase did not go through. */
    fun showAlertError() = ToastUtils.showToast(MainApplication.getMainContext(), R.string.subscription_error_text)

    fun setPremiumStatus(value: Boolean) {}

    fun showAlertBecomePremium() {}
}
