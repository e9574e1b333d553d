package com.zalrebex.zangi.utils

import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.Spanned
import android.text.style.URLSpan
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.zalrebex.zangi.callbacks.ViewActionListener
import java.lang.ref.WeakReference

/**
 * Link taps in a chat row: a tap (down and up on the same link, or for text the row draws itself
 * from a Layout, a release over a link with no press before it) is handed to the row's listener
 * with the link's URL and the row's position instead of opening the link; other touches are left
 * to the row. Works on a TextView and on text the row draws itself from a Layout.
 */
class ClickableLinkMovementMethod private constructor(
    view: View?,
    private val position: Int,
    private val listener: ViewActionListener?
) : SwitchableLinkMovementMethod() {

    private val viewRef = WeakReference(view)
    private var pressed: URLSpan? = null

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val layout = widget.layout ?: return false
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        return handle(layout, buffer, event, x, y)
    }

    /**
     * A touch on text drawn from layout at (left, top) in the row; frame is where the text lies.
     * True when the touch belongs to a link. The rows hand in only the release of a short tap, so
     * a release over a link with no press before it is taken as the tap.
     */
    fun handleTouchInLayout(left: Int, top: Int, layout: Layout?, text: CharSequence?, event: MotionEvent, frame: Rect): Boolean {
        if (layout == null || text !is Spanned) return false
        if (event.action == MotionEvent.ACTION_UP && pressed == null) {
            pressed = linkAt(layout, text, event.x.toInt() - left, event.y.toInt() - top)
        }
        if (event.action == MotionEvent.ACTION_DOWN && !frame.contains(event.x.toInt(), event.y.toInt())) {
            pressed = null
            return false
        }
        return handle(layout, text, event, event.x.toInt() - left, event.y.toInt() - top)
    }

    private fun handle(layout: Layout, text: Spanned, event: MotionEvent, x: Int, y: Int): Boolean {
        val span = linkAt(layout, text, x, y)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                pressed = span
                return span != null
            }
            MotionEvent.ACTION_UP -> {
                val p = pressed
                pressed = null
                if (p != null && p == span) {
                    if (isEnabled()) listener?.onItemAction(viewRef.get(), p.url, position)
                    return true
                }
                return false
            }
            MotionEvent.ACTION_CANCEL -> {
                pressed = null
                return false
            }
            else -> return pressed != null
        }
    }

    private fun linkAt(layout: Layout, text: Spanned, x: Int, y: Int): URLSpan? {
        if (y < 0 || y > layout.height) return null
        val line = layout.getLineForVertical(y)
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        return text.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
    }

    companion object {
        @JvmStatic
        fun create(view: View?, position: Int, listener: ViewActionListener?): ClickableLinkMovementMethod =
            ClickableLinkMovementMethod(view, position, listener)
    }
}
