/*
 * A RecyclerView that fills its parent. It turns on nested scrolling on API 21+ and forces
 * left-to-right layout on API 17+. It notifies an optional delegate whenever the configuration
 * changes.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChatRecentViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    interface ConfigChangeListener {
        fun onConfigChanged()
    }

    var delegate: ConfigChangeListener? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    /**
     * The delegate is notified before the RecyclerView handles the new configuration itself.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        delegate?.onConfigChanged()
        super.onConfigurationChanged(newConfig)
    }
}
