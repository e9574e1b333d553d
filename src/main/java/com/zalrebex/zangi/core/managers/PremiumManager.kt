package com.zalrebex.zangi.core.managers

object PremiumManager {
    /**
     * 50 MiB, which is 52,428,800 bytes.
     */
    val noSubscribedTransferMaxSize: Long = 50L * 1024 * 1024

    var isPremium: Boolean = false

    /**
     * These alert and status methods have empty bodies, so calling them does nothing, and
     * setPremiumStatus leaves isPremium unchanged.
     */
    fun showIosVersionAlert() {}

    fun showAlertError() {}

    fun setPremiumStatus(value: Boolean) {}

    fun showAlertBecomePremium() {}
}
