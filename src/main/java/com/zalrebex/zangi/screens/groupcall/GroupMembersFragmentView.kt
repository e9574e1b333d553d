/*
 * Builds, in code, a full-screen frame that holds a vertical list of group members and a hidden,
 * tinted overlay with a centred spinner. The init block adds the list first and the overlay
 * second, so the overlay draws above the list once it is made visible. The list's top margin
 * leaves room for a toolbar, using the theme's action bar size or a 56 dp fallback, plus the
 * status bar height unless statusBarBottom is true. Callers reach the list and the overlay through
 * the public lateinit fields, and both are assigned before init finishes.
 */
package com.zalrebex.zangi.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

@SuppressLint("ViewConstructor")
class GroupMembersFragmentView(
        val mContext: Context,
        val statusBarBottom: Boolean
) : FrameLayout(mContext) {

    lateinit var groupMembersRecyclerView: RecyclerView
    lateinit var progressBarLayout: FrameLayout
    private lateinit var progressBar: ProgressBar

    /**
     * Status bar height in pixels, read from the platform dimen resource. It is 0 when that id is
     * not found, and the top margin is then just the toolbar height. It is resolved on first use
     * only.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val resourceID = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceID > 0) {
            resources.getDimensionPixelSize(resourceID)
        } else {
            0
        }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createGroupMembersRecycler()
        // The overlay is added after the list so it sits above the list in drawing order.
        createProgressLayout()
    }
    private fun createGroupMembersRecycler() {
        var toolbarHeight = 0
        val tv = TypedValue()
        // resolveAttribute returns false when the theme has no actionBarSize. toolbarHeight then
        // stays 0, and the 56 dp fallback below is used instead.
        if (mContext.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            toolbarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }
        groupMembersRecyclerView = RecyclerView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Example: the theme's action bar is 168 px and the status bar is 72 px, with
        // statusBarBottom false. The top margin is 168 + 72 = 240 px. With statusBarBottom true it
        // is 168 px.
        if (toolbarHeight == 0) {
            if (statusBarBottom){
                layoutParams.topMargin = 56.dpToPx()
            }else{
                layoutParams.topMargin = 56.dpToPx() + STATUS_BAR_HEIGHT
            }

        } else if (statusBarBottom) {
            layoutParams.topMargin = toolbarHeight
        } else {
            layoutParams.topMargin = toolbarHeight + STATUS_BAR_HEIGHT
        }

        groupMembersRecyclerView.layoutParams = layoutParams
        // A LinearLayoutManager, so members stack as rows, one per item.
        val gridLayoutManager = LinearLayoutManager(mContext)
        groupMembersRecyclerView.layoutManager = gridLayoutManager
        addView(groupMembersRecyclerView)
    }

    /**
     * progressBarLayout must already be assigned, so this is called only from createProgressLayout
     * after it creates the frame.
     */
    private fun createProgress() {
        progressBar = ProgressBar(context)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        progressBar.layoutParams = layoutParams
        progressBarLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressBarLayout = FrameLayout(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        progressBarLayout.layoutParams = layoutParams
        progressBarLayout.setBackgroundResource(R.color.color_gray_trans)
        // The overlay starts GONE, and callers change its visibility to show loading.
        progressBarLayout.visibility = View.GONE
        createProgress()
        addView(progressBarLayout)
    }
}
