/*
 * Builds one page as a RelativeLayout with three full-size layers, drawn in the order they are
 * added. The bottom layer is a vertical list. Above it sits a frame with a centred spinner, which
 * is visible from the start. The top layer is a hidden block with a title and a message.
 * Everything is built in code in the init block. Callers set the list adapter, change visibility
 * and fill in the texts through the public lateinit fields.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class PaindAndCreditPageView (context: Context): RelativeLayout(context) {

    lateinit var recyclearView: RecyclerView
    lateinit var progressLayout: FrameLayout
    lateinit var progressBar: ProgressBar
    lateinit var noDataLayout: RelativeLayout
    lateinit var noDataTextTitle : TextView
    lateinit var noDataTex : TextView

    /**
     * The call order sets the stacking: in a RelativeLayout later children draw over earlier ones,
     * so the progress frame covers the list and the no-data block covers both once it is shown.
     */
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createRecyclerarView()
        createProgressLayout()
        createNoDataLayout()
    }

    /**
     * Both margins are read from dimension resources in pixels and cut down to whole pixels by
     * toInt. The block starts GONE, so it takes no space and draws nothing until a caller shows
     * it.
     */
    private fun createNoDataLayout() {
        val noDataTitleTopMargin = context.getResources().getDimension(R.dimen._145sdp).toInt()
        val noDataTopMargin = context.getResources().getDimension(R.dimen._20sdp).toInt()
        noDataLayout = RelativeLayout(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        noDataLayout.layoutParams = params
        noDataLayout.visibility = View.GONE
        // The title must exist before the message so that the title's id is set in noDataLayout
        // when the message's BELOW rule refers to it.
        createNoDataTextTitle(noDataTitleTopMargin)
        createNoDataText(noDataTopMargin)
        addView(noDataLayout)
    }

    private fun createNoDataText(topMargin: Int) {
        noDataTex = TextView(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = topMargin
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // The 40 dp side margins make long messages wrap inside the screen, and gravity CENTER
        // centres each wrapped line.
        params.leftMargin = dpToPx(40)
        params.rightMargin = dpToPx(40)
        // The message sits topMargin pixels under the title through this rule, which matches the
        // id assigned in createNoDataTextTitle.
        params.addRule(RelativeLayout.BELOW, R.id.paind_and_call_no_data_title_id)
        noDataTex.layoutParams = params
        noDataTex.gravity = Gravity.CENTER
        noDataTex.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // The float textSize setter uses sp units, so the message is 14 sp and the title is 30 sp.
        noDataTex.textSize = 14f
        noDataLayout.addView(noDataTex)
    }

    private fun createNoDataTextTitle(topMargin: Int) {
        noDataTextTitle = TextView(context)
        noDataTextTitle.id = R.id.paind_and_call_no_data_title_id
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topMargin = topMargin
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        noDataTextTitle.layoutParams = params
        noDataTextTitle.gravity = Gravity.CENTER
        noDataTextTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        noDataTextTitle.textSize = 30f
        noDataLayout.addView(noDataTextTitle)
    }

    /**
     * Needs progressLayout to be assigned first. FrameLayout.LayoutParams are used because the
     * spinner's parent is that frame, and Gravity.CENTER centres it in the full-page area.
     */
    private fun createProgressBar(){
        progressBar = ProgressBar(context)
        val params = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        progressBar.layoutParams = params
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        progressLayout.layoutParams = params
        createProgressBar()
        addView(progressLayout)
    }

    private fun createRecyclerarView() {
        recyclearView = RecyclerView(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        recyclearView.layoutParams = params
        val manager = LinearLayoutManager(context)
        // A default LinearLayoutManager lays items out in a single vertical column.
        recyclearView.layoutManager = manager
        addView(recyclearView)
    }
}
