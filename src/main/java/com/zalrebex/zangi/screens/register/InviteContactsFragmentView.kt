package com.zalrebex.zangi.screens.register

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * Invite-contacts content: the chosen contacts in a horizontal strip above the contact list, a send
 * button and a progress spinner; the strip, button and spinner stay hidden until
 * InviteContactsFragment shows them.
 */
class InviteContactsFragmentView(context: Context) : FrameLayout(context) {
    /**
     * These are public so that InviteContactsFragment can attach adapters and show the hidden
     * views.
     */
    val horizontalRecyclerView: RecyclerView = RecyclerView(context)
    val verticalRecyclerView: RecyclerView = RecyclerView(context)
    val floatingActionButton: FloatingActionButton = FloatingActionButton(context)
    val progress: ProgressBar = ProgressBar(context)

    init {
        val column = LinearLayout(context)
        column.orientation = LinearLayout.VERTICAL
        horizontalRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.visibility = View.GONE
        column.addView(horizontalRecyclerView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        verticalRecyclerView.layoutManager = LinearLayoutManager(context)
        // Height 0 with weight 1 gives the list all the space the strip leaves.
        column.addView(verticalRecyclerView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        floatingActionButton.setImageResource(android.R.drawable.ic_menu_send)
        floatingActionButton.backgroundTintList = ContextCompat.getColorStateList(context, R.color.app_main_color)
        floatingActionButton.visibility = View.GONE
        val fabParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END)
        fabParams.setMargins(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        // FrameLayout draws later children on top, so the button and the spinner sit over the
        // list.
        addView(floatingActionButton, fabParams)

        progress.visibility = View.GONE
        // The spinner is centred over the whole view, above the button.
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
