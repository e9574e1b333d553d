package com.zalrebex.zangi.utils

import android.os.AsyncTask
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.utils.Logger

/**
 * Hands a store purchase (package, token, product) to the server to check and record. The account
 * stays premium only when the server says yes; any other answer or none takes premium away.
 */
@Suppress("DEPRECATION")
class VerifyPurchaseTask(
    private val packageName: String?,
    private val purchaseToken: String?,
    private val sku: String?
) : AsyncTask<Void, Void, Boolean>() {

    /**
     * Runs off the main thread; onPostExecute gets the result on the main thread.
     */
    override fun doInBackground(vararg params: Void?): Boolean {
        return try {
            val result = HttpRequestService.getInstance().subscribe(packageName, sku, purchaseToken, null, null)
            // The body must be exactly Boolean true. Null or any other value counts as not
            // verified.
            result != null && result.isOk && result.body == true
        } catch (e: Exception) {
            Logger.error(TAG, "purchase check failed: ${e.message}")
            false
        }
    }

    override fun onPostExecute(verified: Boolean) {
        // A verified purchase leaves the premium state as it was. Only a failure writes it.
        if (!verified) PremiumManager.isPremium = false
    }

    companion object {
        private const val TAG = "VerifyPurchaseTask"
    }
}
