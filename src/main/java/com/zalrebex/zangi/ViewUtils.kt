package com.zalrebex.zangi

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/** View helpers called on an object: dp to px, and hiding the soft keyboard of the screen in front. */
object ViewUtils {
    fun dpToPx(n: Int): Int = com.zalrebex.zangi.dpToPx(n)

    /** Hides the soft keyboard of the activity that is the app's main context, if one is focused. */
    fun hide() {
        // Only an activity has a focused view and a window token. When the main context is not an
        // activity, nothing happens.
        val activity = MainApplication.context as? Activity ?: return
        val view = activity.currentFocus ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
