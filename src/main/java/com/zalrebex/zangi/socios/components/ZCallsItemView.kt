/*
 * A FrameLayout whose background is set to solid red at construction.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class ZCallsItemView(context: Context) : FrameLayout(context) {
    init {
        setBackgroundColor(Color.RED)
    }
}
