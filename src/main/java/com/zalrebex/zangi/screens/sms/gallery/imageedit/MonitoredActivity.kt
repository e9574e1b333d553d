package com.zalrebex.zangi.screens.sms.gallery.imageedit

import android.os.Bundle
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * Activity whose lifecycle can be watched by listeners, as the image editors' long-running
 * work needs.
 */
open class MonitoredActivity : AppModeNotifierActivity() {

    interface LifeCycleListener {
        fun onActivityCreated(activity: MonitoredActivity) {}
        fun onActivityDestroyed(activity: MonitoredActivity) {}
        fun onActivityStarted(activity: MonitoredActivity) {}
        fun onActivityStopped(activity: MonitoredActivity) {}
    }

    private val listeners = ArrayList<LifeCycleListener>()

    fun addLifeCycleListener(listener: LifeCycleListener) {
        // A listener added twice is still called only once.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeLifeCycleListener(listener: LifeCycleListener) {
        listeners.remove(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Listeners hear each event after the platform step has run.
        super.onCreate(savedInstanceState)
        // A copy is iterated, so a listener may add or remove listeners from inside its callback.
        ArrayList(listeners).forEach { it.onActivityCreated(this) }
    }

    override fun onDestroy() {
        super.onDestroy()
        ArrayList(listeners).forEach { it.onActivityDestroyed(this) }
    }

    override fun onStart() {
        super.onStart()
        ArrayList(listeners).forEach { it.onActivityStarted(this) }
    }

    override fun onStop() {
        super.onStop()
        ArrayList(listeners).forEach { it.onActivityStopped(this) }
    }
}
