/*
 * Provides one shared click listener whose handler ignores the tapped view.
 */
package com.zalrebex.zangi.screens.groupcall

import android.view.View

class ContactScreenClickListener : View.OnClickListener {
    override fun onClick(view: View) {
    }

    companion object {
        val instance = ContactScreenClickListener()
    }
}
