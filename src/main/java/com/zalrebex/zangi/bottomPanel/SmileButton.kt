/*
 * Draws one icon button and reports taps on it. The owner sets the hit rectangle and the state;
 * setState picks the drawable and a horizontal offset, draw paints the drawable into the rectangle
 * shifted left by that offset, and handleTouch passes a press inside the rectangle, with the
 * current state, to a weakly held SmileButtonListener.
 */
package com.zalrebex.zangi.bottomPanel

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.MotionEvent
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache
import java.lang.ref.WeakReference

class SmileButton {
    private var listener: WeakReference<SmileButtonListener>? = null
    private var offset: Int = 0
    /**
     * Starts out matching the SMILE state, so the button can draw before setState is called.
     */
    private var drawable: Drawable? = IconCache.instance.emotionsButtonDrawable
    private var hitRect = Rect()
    private var state = SmileButtonState.SMILE

    public fun setListener(listener: WeakReference<SmileButtonListener>?) {
        this.listener = listener
    }

    fun getState(): SmileButtonState {
        return state
    }

    fun setState(state: SmileButtonState) {
        this.state = state
        when (state) {
            SmileButtonState.SMILE -> {
                offset = 0
                drawable = IconCache.instance.emotionsButtonDrawable
            }

            SmileButtonState.KEYBOARD -> {
                // The keyboard icon is drawn 5 dp further left; the touch area does not move.
                offset = dpToPx(5)
                drawable = IconCache.instance.keyboardDrawable
            }

            SmileButtonState.CLEAR -> {
                offset = 0
                drawable = IconCache.instance.clearSearchDrawable
            }

            else -> {
                // NONE clears the drawable, so nothing is drawn, though taps are still reported
                // with NONE.
                offset = 0
                drawable = null
            }
        }
    }

    fun setHitRect(left: Int, top: Int, right: Int, bottom: Int) {
        hitRect.left = left
        hitRect.right = right
        hitRect.top = top
        hitRect.bottom = bottom
    }

    fun draw(canvas: Canvas) {
        if (drawable != null) {
            drawable!!.setBounds(hitRect.left - offset, hitRect.top, hitRect.right - offset, hitRect.bottom)
        }
        drawable?.draw(canvas)
    }

    fun handleTouch(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            // Both edges are inclusive: a rectangle from 0 to 100 accepts x at 0 and at 100.
            if (hitRect.left <= event.x && hitRect.right >= event.x) {
                if (hitRect.top <= event.y && hitRect.bottom >= event.y) {
                    listener?.get()?.onSmileButtonClick(state)
                    // Only ACTION_DOWN inside the rectangle is consumed; other actions return
                    // false even inside it.
                    return true
                }
            }
        }
        return false
    }
}
