/*
 * Shows a short toast on the presenter's context saying a blocked number could not be added; the
 * lookup posts it to the main handler.
 */
package com.zalrebex.zangi.screens.groupcall

import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

internal class BlockedNumberToastRunnable(val lookup: ContactLookupRunnable) : Runnable {

    override fun run() {
        Toast.makeText(lookup.presenter.contextRef?.get(), MainApplication.getAppContext().getString(R.string.could_not_add_blocked_num), Toast.LENGTH_SHORT).show()
    }
}
