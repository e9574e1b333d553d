package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.dpToPx

/**
 * The strip above the message input while a sent message is being edited: an "Edit" title over
 * the message's text, and a cancel button (editCancel) that the bottom sheet wires up. isEmojy
 * tells the sheet the text holds emoji, which get the taller strip.
 */
class EditView(context: Context) : LinearLayout(context) {
    val editCancel = ImageView(context)
    /**
     * Only setEditText changes this, so read it after that call.
     */
    var isEmojy = false
        private set
    private val editText = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dpToPx(12), dpToPx(4), dpToPx(8), dpToPx(4))
        val texts = LinearLayout(context)
        texts.orientation = VERTICAL
        val title = TextView(context)
        title.setText(R.string.edit)
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setTextColor(Color.rgb(0x1E, 0x88, 0xE5))
        texts.addView(title)
        editText.maxLines = 1
        editText.ellipsize = TextUtils.TruncateAt.END
        texts.addView(editText)
        // Zero width with weight 1 lets the texts fill what the cancel button leaves. Long text is
        // then ellipsized before the button.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        editCancel.setImageResource(R.drawable.cancel_button)
        editCancel.contentDescription = context.getString(R.string.cancel)
        addView(editCancel, LayoutParams(dpToPx(32), dpToPx(32)))
    }

    fun setEditText(text: String) {
        // This is recomputed for each text, so the flag always matches the text that is shown.
        isEmojy = SmileGetterItem.parseEmojisResult(text, StringBuilder())
        editText.text = text
    }
}
