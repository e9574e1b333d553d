/*
 * Shows a short not-connected toast when the lookup request fails or returns a non-ok result; does
 * nothing if the presenter's context is gone.
 */
package com.zalrebex.zangi.screens.groupcall

import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

internal class NotConnectedToastRunnable(private val lookup: ContactLookupRunnable) : Runnable {

    override fun run() {
        val context = lookup.presenter.contextRef?.get() ?: return
        Toast.makeText(context, MainApplication.getAppContext().getString(R.string.not_connected_system_error), Toast.LENGTH_SHORT).show()
    }
}
