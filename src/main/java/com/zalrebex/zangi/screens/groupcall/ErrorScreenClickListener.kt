/*
 * Provides one shared click listener whose handler ignores the tapped view.
 */
package com.zalrebex.zangi.screens.groupcall

import android.view.View

class ErrorScreenClickListener : View.OnClickListener {
    override fun onClick(view: View) {
    }

    companion object {
        val instance = ErrorScreenClickListener()
    }
}
