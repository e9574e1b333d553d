/*
 * Background task that stores true under the key "NOTIFICATION" plus each given name, using a
 * weakly held preferences object.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.managers.BooleanPreferences
import java.lang.ref.WeakReference

internal class EnableNotificationRunnable(
    private val names: ArrayList<String>,
    listener: ItemSelectListener,
    private val prefsRef: WeakReference<BooleanPreferences>
) : Runnable {
    override fun run() {
        for (value in names) {
            // Once the weak reference is cleared, get() returns null and each write is skipped
            // without notice.
            prefsRef.get()?.putBoolean("NOTIFICATION" + value, true)
        }
    }
}
