/*
 * Adapts a lambda to View.OnClickListener, handing each clicked view straight to it.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.view.View

public class FunctionClickListener(private val callback: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        callback.invoke(view)
    }
}
