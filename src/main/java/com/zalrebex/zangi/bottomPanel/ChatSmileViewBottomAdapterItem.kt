/*
 * Provides a RecyclerView set to fill its parent, join nested scrolling on API 21 and later, and
 * lay out left-to-right on API 17 and later regardless of locale.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Build
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChatSmileViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    init {
        val sizeDpNotificationOn = ViewGroup.LayoutParams.MATCH_PARENT
        val TRUE = ViewGroup.LayoutParams.MATCH_PARENT
        val layoutParams = ViewGroup.LayoutParams(sizeDpNotificationOn, TRUE)
        setLayoutParams(layoutParams)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setNestedScrollingEnabled(true)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(LAYOUT_DIRECTION_LTR)
        }
    }
}
