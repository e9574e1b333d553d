/*
 * A shared click listener that opens the ScreenMyAccount screen through BaseCallScreenFragment's
 * navigation manager.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View
import com.zalrebex.zangi.screens.BaseCallScreenFragment

object ScreenMyAccountClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        BaseCallScreenFragment.getNavigationManager().openScreen(ScreenMyAccount::class.java)
    }
}
