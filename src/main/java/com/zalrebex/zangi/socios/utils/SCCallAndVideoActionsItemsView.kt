/*
 * A horizontal row of three labelled icon buttons for call, video and chat, built entirely in
 * code. Each TextView shows its string with a large drawable above it, and the three share the row
 * equally through layout weight. The views are public fields, so code outside the class can reach
 * them after construction.
 */
package com.zalrebex.zangi.socios.utils

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class SCCallAndVideoActionsItemsView(context: Context): LinearLayout(context) {

    /**
     * Assigned during init, so all three are set once the constructor returns.
     */
    lateinit var callTextView: TextView
    lateinit var videoTextView: TextView
    lateinit var chatTextView: TextView


    init {
        orientation = HORIZONTAL
        // The call order sets the on-screen order, in a left-to-right layout call, video, chat,
        // even though the create functions are declared in another order.
        createCallTextView()
        createVideoTextView()
        createChatTextView()

    }

    private fun createCallTextView() {
        callTextView = TextView(context)
        callTextView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
            // With weight 1 on all three, spare width is split equally after wrap-content sizing;
            // 14dp margins on each side leave 28dp between neighbours.
            it.weight = 1.0f
            it.leftMargin += dpToPx(14)
            it.rightMargin += dpToPx(14)
        }
        callTextView.text = context.getString(R.string.sc_call_text)
        callTextView.gravity = Gravity.CENTER
        callTextView.compoundDrawablePadding = dpToPx(10)
        // The icon goes in the top slot, 10dp above the label because of the padding set just
        // before.
        callTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sc_phone_big_black, 0, 0)
        addView(callTextView)
    }

    private fun createChatTextView() {
        chatTextView = TextView(context)
        chatTextView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
            it.weight = 1.0f
            it.leftMargin += dpToPx(14)
            it.rightMargin += dpToPx(14)
        }
        chatTextView.gravity = Gravity.CENTER
        chatTextView.text = context.getString(R.string.sc_chat_text)
        chatTextView.compoundDrawablePadding = dpToPx(10)
        chatTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sc_messages_bubble_big_black, 0, 0)
        addView(chatTextView)
    }

    private fun createVideoTextView() {
        videoTextView = TextView(context)
        videoTextView.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).also {
            it.weight = 1.0f
            it.leftMargin += dpToPx(14)
            it.rightMargin += dpToPx(14)
        }
        videoTextView.gravity = Gravity.CENTER
        videoTextView.text = context.getString(R.string.sc_video_text)
        videoTextView.compoundDrawablePadding = dpToPx(10)
        videoTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_sc_meeting_camera_big_black, 0, 0)
        addView(videoTextView)
    }
}
