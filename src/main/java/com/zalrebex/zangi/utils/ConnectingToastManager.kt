package com.zalrebex.zangi.utils

import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

/** The "Connecting…" notice shown when a call is tried before the app has reached its server. */
object ConnectingToastManager {
    private var toast: Toast? = null

    /** Shows the notice (replacing one still shown), or with show false takes it away. Main thread. */
    @JvmStatic
    fun showConnectingToast(show: Boolean) {
        // Cancelling first keeps repeated calls from queueing toasts one after another; only the
        // latest one stays.
        toast?.cancel()
        toast = null
        if (!show) return
        toast = Toast.makeText(MainApplication.getContext(), R.string.connecting, Toast.LENGTH_SHORT).also { it.show() }
    }
}
