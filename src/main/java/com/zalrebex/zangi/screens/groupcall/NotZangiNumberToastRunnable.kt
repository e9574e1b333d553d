/*
 * Shows a short toast that the checked input is not a registered number when the lookup finds no
 * user; skipped if there is no presenter context.
 */
package com.zalrebex.zangi.screens.groupcall

import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

internal class NotZangiNumberToastRunnable(private val lookup: ContactLookupRunnable) : Runnable {

    override fun run() {
        val context = lookup.presenter.contextRef?.get() ?: return
        Toast.makeText(context, MainApplication.getAppContext().getString(R.string.titel_not_zangi_number), Toast.LENGTH_SHORT).show()
    }
}
