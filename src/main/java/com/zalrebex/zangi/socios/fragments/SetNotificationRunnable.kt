/*
 * Background task that removes the "NOTIFICATION" key for each given name, leaving no stored on or
 * off value.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.managers.BooleanPreferences
import java.lang.ref.WeakReference

internal class SetNotificationRunnable(
    private val names: ArrayList<String>,
    listener: ItemSelectListener,
    private val prefsRef: WeakReference<BooleanPreferences>
) : Runnable {
    override fun run() {
        for (value in names) {
            // Once the weak reference is cleared, each removal becomes a no-op.
            prefsRef.get()?.remove("NOTIFICATION" + value)
        }
    }
}
