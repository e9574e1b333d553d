/*
 * Shows the invalid-input toast after a failed lookup; a non-empty list means an email was
 * checked, so the invalid email text is shown, and otherwise the invalid number text.
 */
package com.zalrebex.zangi.screens.groupcall

import android.widget.Toast
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication

internal class InvalidInputToastRunnable(private val lookup: ContactLookupRunnable,
                                         val list: ArrayList<String>?): Runnable {

    override fun run() {
        if (list!!.isNotEmpty()) Toast.makeText(lookup.presenter.contextRef?.get(), MainApplication.getAppContext().getString(R.string.invalid_email), Toast.LENGTH_SHORT).show()
        else Toast.makeText(lookup.presenter.contextRef?.get(), MainApplication.getAppContext().getString(R.string.invalid_number), Toast.LENGTH_SHORT).show()
    }
}
