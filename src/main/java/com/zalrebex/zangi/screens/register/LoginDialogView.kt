package com.zalrebex.zangi.screens.register

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * Body of the registration info dialogs: a message above an OK button; the caller sets the text
 * and the button's action.
 */
class LoginDialogView(context: Context) : LinearLayout(context) {
    val infoMessage: TextView = TextView(context)
    val okButton: TextView = TextView(context)

    init {
        orientation = VERTICAL
        // The bottom padding is smaller because the button's own 12dp top margin and 40dp height
        // already add space below the message.
        setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(12))
        infoMessage.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        infoMessage.textSize = 16f
        addView(infoMessage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        okButton.text = context.getString(android.R.string.ok)
        okButton.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        okButton.textSize = 16f
        okButton.gravity = Gravity.CENTER
        // The button is 40dp tall and only as wide as its text.
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(40))
        // END puts the button at the trailing edge: right in left-to-right layouts, left in
        // right-to-left ones.
        lp.gravity = Gravity.END
        lp.topMargin = dpToPx(12)
        addView(okButton, lp)
    }
}
