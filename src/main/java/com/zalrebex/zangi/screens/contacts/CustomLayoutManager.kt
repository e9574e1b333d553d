/*
 * LinearLayoutManager whose vertical scrolling can be switched off: after setScrollEnabled(false),
 * canScrollVertically returns false, while everything else is left to the parent class.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

class CustomLayoutManager : LinearLayoutManager {
    constructor(context: Context) : super(context)
    constructor(context: Context, orientation: Int, reverseLayout: Boolean) : super(
        context,
        orientation,
        reverseLayout
    )

    private var scrollEnabled = true

    override fun canScrollVertically(): Boolean {
        return scrollEnabled && super.canScrollVertically()
    }

    fun setScrollEnabled(flag: Boolean) {
        scrollEnabled = flag
    }

}
