package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.AbstractZangiActivity

/**
 * Base of the app's screen activities: the one in front is the engine's current activity, which
 * notifications and navigation refer to.
 */
open class AppModeNotifierActivity : AbstractZangiActivity() {

    override fun onResume() {
        super.onResume()
        // Set on every resume, so the activity in front is always the current one.
        getEngine().setCurrentActivity(this)
    }

    override fun onDestroy() {
        // Cleared only if still current, so an activity that has already resumed in its place
        // stays current.
        if (getEngine().currentActivity === this) {
            getEngine().setCurrentActivity(null)
        }
        super.onDestroy()
    }
}
