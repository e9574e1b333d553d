package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.socios.layouts.SCAppBaseScreen
import com.zalrebex.zangi.utils.UIUtils

/**
 * Home tab: the home list, a vertical list inside a pull-to-refresh layout in the screen's content
 * view, pinned at minY like the recent tab's list.
 */
class ScScreenTabHomeFragmentView(context: Context) : SCAppBaseScreen(context) {
    val recyclerView = RecyclerView(context)
    val swipeRefreshLayout = SwipeRefreshLayout(context)

    init {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        swipeRefreshLayout.addView(recyclerView)
        contentView.addView(swipeRefreshLayout)
    }

    override fun getContentViewFrame(withKeupad: Boolean): Frame {
        // This local frame hides the view's own frame. Its height is the whole view's height, not
        // the list's.
        val frame = Frame(0f, minY, this.frame.width, this.frame.height)
        // The content view measures its children with unspecified sizes, so the list gets its size
        // here: the width, and the height under minY less two action bars and the navigation bar.
        val height = (frame.size.height - frame.origin.y).toInt() - UIUtils.getActionBarHeight(context) * 2 - navigationBarHeight
        // Set on every frame request; setting layout params asks for a new layout. For example, a
        // 1200px view with minY 100, 112px action bars and a 96px navigation bar gives 1200 − 100
        // − 224 − 96 = 780px.
        swipeRefreshLayout.layoutParams = FrameLayout.LayoutParams(frame.size.width.toInt(), height)
        return frame
    }
}
