package com.zalrebex.zangi.utils

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.managers.PremiumManager
import com.zalrebex.zangi.core.model.http.ServiceResult
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter

/**
 * Asks the server, once signed in, whether the account's subscription runs, and sets the premium
 * state from its answer alone: no answer, an error or no time left leave the account unpaid.
 * Screens waiting on the check hear SUBSCRIPTION_CHECK_IN_REGISTRATION_PROCESS. Starts when made.
 */
class SubscriptionVerifyTask(private val reloadSubscriptionData: Boolean) : Runnable {

    init {
        // The constructor starts the check, so building one object twice runs two checks.
        MainApplication.getBackgroundExecutor().execute(this)
    }

    override fun run() {
        var premium = false
        try {
            val result: ServiceResult<*>? = HttpRequestService.getInstance().getSubscriptionsInfo()
            val info = result?.body as? String
            if (result != null && result.isOk && !info.isNullOrEmpty()) {
                // The answer starts with the time left, then a space: "30 days".
                val time = info.substringBefore(' ')
                // "30 days" stores "30" and counts as premium. A value that is not a number, or
                // "0", is still stored but leaves the account unpaid.
                premium = (time.toIntOrNull() ?: 0) > 0
                ZangiEngine.getInstance().profileService.setString(SUBSCRIPTION_TIME_KEY, time)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "subscription check failed: ${e.message}")
        }
        PremiumManager.isPremium = premium
        if (reloadSubscriptionData) {
            // The reload flag is cleared whether or not the check succeeded.
            ZangiEngine.getInstance().profileService.setBoolean(RELOAD_SUBSCRIPTION_DATA_KEY, false)
        }
        // Listeners hear the result on the main thread, with the same premium value that was just
        // set.
        MainApplication.getMainHandler().post {
            NotificationCenter.postNotification(NotificationCenter.NotificationId.SUBSCRIPTION_CHECK_IN_REGISTRATION_PROCESS, premium)
        }
    }

    companion object {
        private const val TAG = "SubscriptionVerifyTask"
        const val SUBSCRIPTION_TIME_KEY = "SUBSCRIPTION_TIME"
        const val RELOAD_SUBSCRIPTION_DATA_KEY = "RELOAD_SUBSCRIPTION_DATA"
    }
}
