package com.zalrebex.zangi.utils

import android.content.Context
import com.zalrebex.zangi.MainApplication

/** The home screen's view of the device settings it warns about (notifications turned off). */
class ActivityHelper private constructor() {

    private var checked = false

    /** Reads again whether the app may show notifications. */
    fun checkNotificationState(context: Context) {
        FeatureFlags.refresh(context)
        checked = true
    }

    /**
     * The first call reads the state using the application context. Later calls reuse that reading
     * until checkNotificationState runs again.
     */
    fun isNotificationDisabled(): Boolean {
        if (!checked) checkNotificationState(MainApplication.getContext())
        return !FeatureFlags.notificationsEnabled
    }

    companion object {
        private val instance = ActivityHelper()

        @JvmStatic
        fun getInstance(): ActivityHelper = instance
    }
}
