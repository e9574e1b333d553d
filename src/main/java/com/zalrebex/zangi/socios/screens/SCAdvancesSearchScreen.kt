package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.widget.FrameLayout

/**
 * The advanced-search panel behind the general search panel of SCSearchScreen; it holds the
 * "advanced search" link.
 */
class SCAdvancesSearchScreen(context: Context) : FrameLayout(context) {

    /**
     * Shows the panel, and the views in it, in their selected state once the search is opened
     * with the concierge category already chosen.
     */
    fun selectConcierge() {
        isSelected = true
    }
}
