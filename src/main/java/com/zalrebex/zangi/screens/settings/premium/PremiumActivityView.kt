/*
 * The root view of the premium activity: a full-size frame holding one full-size child frame that
 * serves as the target of fragment replacement.
 */
package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import com.zalrebex.sociosnetwork.R

class PremiumActivityView(context: Context) : FrameLayout(context) {
    private lateinit var fragmentContainer: FrameLayout

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createFragmentContainer()
    }

    private fun createFragmentContainer() {
        fragmentContainer = FrameLayout(context).apply {
            // This id has to match the container id that PremiumActivity passes to its fragment
            // transaction, or the replace call finds no view to hold the fragment.
            id = R.id.frame_container
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        addView(fragmentContainer)
    }
}
