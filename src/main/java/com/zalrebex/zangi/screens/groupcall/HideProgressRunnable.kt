/*
 * Hides the contact screen's progress layout after the lookup request returns, skipping any null
 * view link.
 */
package com.zalrebex.zangi.screens.groupcall

import android.view.View

internal class HideProgressRunnable(private val lookup: ContactLookupRunnable) : Runnable {

    override fun run() {
        lookup.presenter.viewRef?.get()?.getView()?.contactScreen?.progressLayout?.visibility = View.GONE
    }

}
