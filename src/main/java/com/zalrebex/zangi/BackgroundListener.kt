/*
 * Forwards app-wide visibility changes to the engine: moving to the background turns the engine's
 * background mode on, and returning to the foreground turns it off again.
 */
package com.zalrebex.zangi

import android.app.Activity
import com.zalrebex.zangi.core.utils.ForegroundTracker
import com.zalrebex.zangi.core.utils.Logger

class BackgroundListener : ForegroundTracker.ForegroundListener {
    override fun onBecameBackground2(activity: Activity) {
        Logger.info(MainApplication.tag, "onBecameBackground()")
        ZangiEngine.getInstance().setBackgroundMode(true)
    }

    override fun onBecameForeground2(activity: Activity) {
        Logger.info(MainApplication.tag, "onBecameForeground() start app")
        ZangiEngine.getInstance().setBackgroundMode(false)
    }
}
