/*
 * Builds the recent-conversations tab entirely in code as a full-size RelativeLayout holding five
 * children: a no-results label, a divider, an empty-state panel, the conversation list and a
 * loading overlay. The init block calls the builders in a fixed order. None of the children sets
 * RelativeLayout rules, so all of them anchor at the top-left and overlap, and later-added views
 * draw above earlier ones. The empty-state panel and the overlay start GONE and the no-results
 * label starts INVISIBLE. Other code reaches and toggles each view through the public lateinit
 * properties.
 */
package com.zalrebex.zangi.screens.recent

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class ScreenTabRecentView(context: Context) : RelativeLayout(context) {
    /**
     * Every view property is assigned by a builder called from init, so all are initialized once
     * the constructor returns; reading one before its builder runs throws.
     */
    lateinit var recyclerView : RecyclerView
    lateinit var noRecentTitle: TextView
    lateinit var noRecentText: TextView
    lateinit var noRecentLayout: LinearLayout
    lateinit var progressLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var divider: View
    lateinit var noResultText: TextView

    init {
        setId(R.id.screenTabRecentRootLayout)
        setBackgroundResource(R.color.background_color)
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The add order sets the drawing order: noResultText, added first, lies beneath
        // everything, and the progress overlay, added last, covers the list and the empty state.
        createNoResultText()
        createDividerView()
        createNoRecentLayout()
        createRecyclerViewRecent()
        createProgressLayout()
    }

    private fun createDividerView() {
        // With no layout rules, the divider spans the full width along the top edge, and its
        // height comes from a dimension resource.
        divider = View(context)
        divider.setBackgroundResource(R.color.tab_stroce_color)
        val height = context.resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, height)
        divider.layoutParams = params
        addView(divider)
    }

    private fun createNoRecentLayout() {
        // The panel must be assigned before createRecentTitle and createNoRecentText run, because
        // both add into it; the title is added first, so it sits above the text in the vertical
        // stack.
        noRecentLayout = LinearLayout(context)
        noRecentLayout.id = R.id.no_recent_layout
        noRecentLayout.orientation = LinearLayout.VERTICAL
        noRecentLayout.visibility = View.GONE

        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        noRecentLayout.layoutParams = params

        createRecentTitle()
        createNoRecentText()
        addView(noRecentLayout)
    }

    private fun createNoRecentText() {
        noRecentText = TextView(context)
        noRecentText.id = R.id.no_recent_text
        noRecentText.gravity = Gravity.CENTER
        noRecentText.text = context.getString(R.string.no_recent_title)
        noRecentText.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noRecentText.textSize = 14f

        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The 40dp margins on each side narrow the centered text so that it wraps inside the
        // panel.
        params.leftMargin = 40.dpToPx()
        params.rightMargin = 40.dpToPx()
        params.topMargin = context.resources.getDimensionPixelOffset(R.dimen._38sdp)
        noRecentText.layoutParams = params
        noRecentLayout.addView(noRecentText)
    }


    private fun createNoResultText() {
        noResultText = TextView(context)
        noResultText.id = R.id.no_result_title
        // INVISIBLE still measures and lays out the label, whereas GONE, used for the panel and
        // the overlay, removes them from layout.
        noResultText.visibility = View.INVISIBLE
        noResultText.text = resources.getText(R.string.no_results)
        noResultText.textSize = 10f.dpToPxFloat()
        noResultText.setTextColor(resources.getColor(R.color.color_gray))
        noResultText.gravity = Gravity.CENTER
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = 16.dpToPx()
        noResultText.layoutParams = params
        addView(noResultText)
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val params = LinearLayout.LayoutParams(50.dpToPx(), 50.dpToPx())
        progressBar.layoutParams = params
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        // The overlay must be assigned before createProgressBar runs, because that builder adds
        // the spinner into it.
        progressLayout = LinearLayout(context)
        progressLayout.id = R.id.progress_layout
        // Being clickable, the overlay consumes taps, so the list beneath it receives no touches
        // while the overlay is shown.
        progressLayout.isClickable = true
        progressLayout.setBackgroundResource(R.color.recent_progress_layout_color)
        // Center gravity places the 50dp spinner in the middle of the full-size overlay.
        progressLayout.gravity = Gravity.CENTER
        progressLayout.visibility = View.GONE

        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        progressLayout.layoutParams = params

        createProgressBar()
        addView(progressLayout)
    }

    private fun createRecentTitle() {
        noRecentTitle = TextView(context)
        noRecentTitle.id = R.id.no_recent_title
        noRecentTitle.gravity = Gravity.CENTER
        TextViewCompat.setTextAppearance(noRecentTitle, R.style.LightStyleWithoutParams)
        noRecentTitle.text = context.getString(R.string.no_recent_title)
        noRecentTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noRecentTitle.textSize = 30f

        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // This large top margin pushes the whole title-and-text stack down the panel, and the text
        // then adds its own smaller margin below the title.
        params.topMargin = context.resources.getDimensionPixelOffset(R.dimen._145sdp)
        noRecentTitle.layoutParams = params
        noRecentLayout.addView(noRecentTitle)
    }



    private fun createRecyclerViewRecent() {
        // No adapter or layout manager is set here, so the list shows nothing until other code
        // attaches them.
        recyclerView = RecyclerView(context)
        recyclerView.id = R.id.recycler_view_tab_recent

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        recyclerView.layoutParams = params
        addView(recyclerView)
    }
}
