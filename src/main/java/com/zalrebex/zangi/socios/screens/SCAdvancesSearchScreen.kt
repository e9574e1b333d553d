package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.zangi.socios.components.SociosViewCallbacks
import java.lang.ref.WeakReference

/**
 * The advanced-search panel behind the general search panel of SCSearchScreen; it holds the
 * "advanced search" link and the search page that owns it as its delegate.
 */
class SCAdvancesSearchScreen(context: Context) : FrameLayout(context) {
    private var delegate: WeakReference<SociosViewCallbacks>? = null

    fun getDelegate(): WeakReference<SociosViewCallbacks>? = delegate

    fun setDelegate(delegate: WeakReference<SociosViewCallbacks>?) {
        this.delegate = delegate
    }

    /**
     * Shows the panel, and the views in it, in their selected state once the search is opened
     * with the concierge category already chosen.
     */
    fun selectConcierge() {
        isSelected = true
    }

    /** Clears the selected state again when the search is reset. */
    fun resetAdvancesSearchAdapter() {
        isSelected = false
    }
}
