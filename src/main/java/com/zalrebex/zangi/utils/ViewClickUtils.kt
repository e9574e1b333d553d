package com.zalrebex.zangi.utils

import android.view.View
import android.widget.TextView

/** Wiring of keypad keys: each key carries its code as its tag and shares one click listener. */
object ViewClickUtils {

    /** The key with id shows its digit and, below it, its letters; its tag is its key code. */
    @JvmStatic
    fun setTagAndClickById(root: View, id: Int, digit: String, letters: String, tag: Int, listener: View.OnClickListener?) {
        // An id that isn't found does nothing.
        val view = root.findViewById<View>(id) ?: return
        // Only a TextView gets text; other views get just the tag and the listener. "2" with "ABC"
        // shows 2 above ABC.
        if (view is TextView) view.text = if (letters.isEmpty()) digit else "$digit\n$letters"
        view.tag = tag
        view.setOnClickListener(listener)
    }

    @JvmStatic
    fun setTagAndClickByIdInt(root: View, id: Int, tag: Int, listener: View.OnClickListener?) {
        val view = root.findViewById<View>(id) ?: return
        view.tag = tag
        view.setOnClickListener(listener)
    }
}
