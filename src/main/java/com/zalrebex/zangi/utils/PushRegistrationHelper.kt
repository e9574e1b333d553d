package com.zalrebex.zangi.utils

import android.content.Context
import android.content.Intent
import com.zalrebex.zangi.alarm.RegistrationIntentService
import com.zalrebex.zangi.core.utils.Logger

/** Starts the push token registration with the app's server (RegistrationIntentService). */
object PushRegistrationHelper {
    private const val TAG = "PushRegistrationHelper"

    @JvmStatic
    fun startPushRegistration(context: Context?) {
        // Without a context there is nothing to start the service from, and the call does nothing.
        if (context == null) return
        try {
            // Only IllegalStateException is caught. Any other exception from startService reaches
            // the caller.
            context.startService(Intent(context, RegistrationIntentService::class.java))
        } catch (e: IllegalStateException) {
            // The system refuses to start services while the app is in the background; the next
            // registration or token refresh tries again.
            Logger.error(TAG, "push registration not started: ${e.message}")
        }
    }
}
