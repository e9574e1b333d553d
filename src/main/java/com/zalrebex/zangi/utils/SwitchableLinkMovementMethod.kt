/*
 * Link movement method for TextViews whose move and hover-move touch events can be switched off
 * with setEnabled, while down, up and all other events still reach the standard link handling. It
 * starts enabled.
 */
package com.zalrebex.zangi.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.TextView

public open class SwitchableLinkMovementMethod : LinkMovementMethod() {

    companion object {
        private val tag:String = SwitchableLinkMovementMethod::class.java.canonicalName
    }

    private var enabled = true

    open fun isEnabled(): Boolean {
        return enabled
    }

    override fun getMovementMetaState(spannable: Spannable, event: KeyEvent): Int {
       return super.getMovementMetaState(spannable, event)
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {

        // When disabled, move events report unhandled and never reach LinkMovementMethod; taps on
        // links still work because those are other actions.
        if (event.action == MotionEvent.ACTION_MOVE || event.action == MotionEvent.ACTION_HOVER_MOVE) {
            return isEnabled() && super.onTouchEvent(widget, buffer, event)
        }

        return super.onTouchEvent(widget, buffer, event)
    }

    /**
     * Open, like isEnabled, so a subclass can derive the state elsewhere; onTouchEvent reads it
     * through isEnabled.
     */
    open fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

}
