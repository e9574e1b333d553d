/*
 * A screen view that passes taps on itself and on its content view to a weakly held
 * RegistrationDelegate as onBackgroundClick. On every layout pass, after the base layout has run,
 * it sets the content view frame's origin y to 100dp.
 */
package com.zalrebex.zangi.socios.layouts

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import androidx.appcompat.widget.Toolbar
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import unnamed.SCBaseView
import java.lang.ref.WeakReference

open class SCAppBaseScreen(context: Context) : SCBaseView(context) {

    lateinit var toolBar: Toolbar
    /**
     * A weak reference, so this view does not keep the delegate alive; once the delegate is
     * collected, get() returns null and taps are ignored.
     */
    var delegate : WeakReference<RegistrationDelegate>? = null

    init{
        id = R.id.sc_app_base_screen_id
        setOnClickListener {
            delegate?.get()?.onBackgroundClick()
        }

        // The content view gets the same handler, so taps on it also count as background clicks.
        contentView?.setOnClickListener {
            delegate?.get()?.onBackgroundClick()
        }
    }

    private fun createToolBar() {
        toolBar = Toolbar(context)
        toolBar.setBackgroundColor(Color.YELLOW)
        addView(toolBar)
    }

    private fun getToolBarFrame(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = 0
        rect.right = rect.left + toolBar.width
        rect.bottom = rect.top + dpToPx(100)
        return rect
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Runs after super.onLayout, so this value overrides whatever the base layout set for the
        // origin.
        contentView.frame.getOrigin().y = dpToPxFloat(100f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
       super.onMeasure(widthMeasureSpec, heightMeasureSpec)
       setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
