/*
 * Provides one shared click listener whose handler ignores the tapped view.
 */
package com.zalrebex.zangi.screens.groupcall

import android.view.View

class MembersViewClickListener : View.OnClickListener {
    override fun onClick(view: View) {
    }

    companion object {
        val instance = MembersViewClickListener()
    }
}
