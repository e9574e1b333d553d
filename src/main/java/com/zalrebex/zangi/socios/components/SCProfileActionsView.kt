/*
 * Builds one row of a profile actions list: a bold title on the start side and a smaller gray
 * description aligned toward the end side, both children of one FrameLayout, plus a thin divider
 * along the bottom. The init block creates both text views first, since the isLastItem setter
 * recolors titleTextView, and then sets up the divider paint. dispatchDraw draws that divider over
 * the children unless the row is marked as the last one.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager

class SCProfileActionsView(context: Context) : FrameLayout(context) {
    lateinit var titleTextView: TextView
    lateinit var descriptionTextView: TextView
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Backing flag read by dispatchDraw; changing it through isLastItem also recolors the title.
     */
    private var _isLastItem = false

    // The last item shows its title in red and draws no bottom divider.
    var isLastItem: Boolean
        get() = _isLastItem
        set(value) {
            _isLastItem = value
            when (_isLastItem) {
                true -> titleTextView.setTextColor(ContextCompat.getColor(context, R.color.sc_item_color_red))
                false -> titleTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
            }
            // Redraw so that dispatchDraw adds or drops the divider to match the new flag.
            invalidate()
        }

    init {
        createTitleTextView()
        createDescriptionTextView()

        paint.color = ContextCompat.getColor(context, R.color.sc_underlinecolor)
        // The stroke width also sets how far above the bottom edge dispatchDraw places the line.
        paint.strokeWidth = dpToPxFloat(0.8f)
    }

    private fun createDescriptionTextView() {
        descriptionTextView = TextView(context)
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        descriptionTextView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        descriptionTextView.setTextColor(ContextCompat.getColor(context, R.color.sc_graycolor))
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        params.leftMargin = dpToPx(64)
        params.rightMargin = dpToPx(24)
        // The description's text goes toward the side opposite the title's: START when
        // LayoutDirectionManager reports RTL, END otherwise.
        if (LayoutDirectionManager.isRtl()) {
            descriptionTextView.gravity = Gravity.LEFT
            descriptionTextView.gravity = Gravity.START
        } else {
            descriptionTextView.gravity = Gravity.RIGHT
            descriptionTextView.gravity = Gravity.END
        }
        descriptionTextView.layoutParams = params
        addView(descriptionTextView)
    }

    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        titleTextView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_bold_roman)
        titleTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // Fixed 230dp width; a long title wraps onto up to three lines and is cut with an ellipsis
        // after that.
        val params = LayoutParams(dpToPx(230), LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        params.rightMargin = dpToPx(16)
        if (LayoutDirectionManager.isRtl()) {
            titleTextView.gravity = Gravity.RIGHT
            titleTextView.gravity = Gravity.END
        } else {
            titleTextView.gravity = Gravity.LEFT
            titleTextView.gravity = Gravity.START
        }
        titleTextView.ellipsize = TextUtils.TruncateAt.END
        titleTextView.setSingleLine(false)
        titleTextView.maxLines = 3
        titleTextView.layoutParams = params
        addView(titleTextView)
    }


    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (_isLastItem) return

        // The line sits one stroke width above the bottom so that it stays inside the view: with a
        // height of 100px and a 2px stroke, it is drawn at y 98 and covers 97 to 99.
        canvas?.drawLine(
                0F,
                height - paint.strokeWidth,
                width.toFloat(),
                height - paint.strokeWidth,
                paint
        )

    }
}
