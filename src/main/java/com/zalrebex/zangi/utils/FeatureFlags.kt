package com.zalrebex.zangi.utils

import android.content.Context
import androidx.core.app.NotificationManagerCompat

/** Switches that follow the device's settings for the app, read again on refresh. */
object FeatureFlags {

    /** Whether the user lets the app show notifications; true until first read. */
    @Volatile
    var notificationsEnabled: Boolean = true
        private set

    /**
     * Call this again whenever the user may have changed the setting. Until then the last value
     * read stands.
     */
    @JvmStatic
    fun refresh(context: Context) {
        notificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
