/*
 * Hosts the owner-selection list in a RelativeLayout and swaps it with a "no results" message. The
 * RecyclerView is built in init and is never null after construction. The message view is created
 * only the first time it has to be shown, and setAdapterVisibility switches between the two.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class SelectOwnerView(context: Context): RelativeLayout(context) {

    lateinit var recyclerView: RecyclerView
    private var _tvNoResult: TextView? = null
    /**
     * Side margin shared by the list and the message.
     */
    private val leftRightMargin = dpToPx(18)

    init {
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        // A clickable view consumes the touches it receives, so taps on empty parts of this view
        // do not reach views behind it.
        isClickable = true
        createRecyclerView()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The list starts 80dp below the top and keeps 18dp on each side.
        layoutParams.topMargin = dpToPx(80)
        layoutParams.leftMargin = leftRightMargin
        layoutParams.rightMargin = leftRightMargin
        recyclerView.layoutParams = layoutParams
        recyclerView.layoutManager = layoutManager
        // With nested scrolling disabled, the list does not pass its scrolls to a scrolling
        // parent.
        recyclerView.isNestedScrollingEnabled = false
        addView(recyclerView)
    }

    private fun createTvNoResult() {
        _tvNoResult = TextView(context).also {
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            layoutParams.addRule(CENTER_HORIZONTAL)
            // The message sits 120dp below the top and is centred horizontally; its gravity also
            // centres wrapped lines.
            layoutParams.topMargin = dpToPx(120)
            layoutParams.leftMargin = leftRightMargin
            layoutParams.rightMargin = leftRightMargin
            it.layoutParams = layoutParams
            it.gravity = CENTER_HORIZONTAL
            it.text = getContext()?.getString(R.string.no_found_results)
            it.textSize = 24f
            it.setTextColor(ContextCompat.getColor(getContext(), R.color.bef_text_color_trans_6))
            addView(it)
        }
    }

    /**
     * The first call creates the message and adds it to the layout; later calls return the same
     * view.
     */
    private fun getTvNoResult(): TextView {
        if (_tvNoResult == null) {
            createTvNoResult()
        }

        return _tvNoResult!!
    }

    /**
     * Passing true shows the message and removes the list from layout with GONE. Passing false
     * shows the list and hides the message only if it was already created.
     */
    fun setAdapterVisibility(b: Boolean) {
        if (b) {
            getTvNoResult().visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            _tvNoResult?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
}
