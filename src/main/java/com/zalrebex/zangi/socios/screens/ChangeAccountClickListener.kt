/*
 * Shared, stateless click handler: tapping any view that uses it opens SCChangeMyAccountFragment
 * through BaseCallScreenFragment's navigation manager.
 */
package com.zalrebex.zangi.socios.screens

import android.view.View
import com.zalrebex.zangi.screens.BaseCallScreenFragment
import com.zalrebex.zangi.socios.fragments.SCChangeMyAccountFragment

internal object ChangeAccountClickListener: View.OnClickListener {
    override fun onClick(v: View?) {
        BaseCallScreenFragment.getNavigationManager().openScreen(SCChangeMyAccountFragment::class.java)
    }
}
