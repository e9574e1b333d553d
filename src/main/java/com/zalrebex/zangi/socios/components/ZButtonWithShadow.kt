package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPxFloat

class ZButtonWithShadow(
    context: Context
) : ZButton(context) {
    private lateinit var progressBar: ProgressBar
    private val duration = 125

    init {
        // Overrides the 35 dp font set by ZButton with a 16 dp regular face.
        zFont = ZFont(R.font.sc_muli_regular, dpToPxFloat(16f))
        zTextAlignment = com.zalrebex.zangi.socios.components.TextAlignment.center

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.elevation = dpToPxFloat(3.5f)
        }
        gravity = Gravity.CENTER
        setTextColor(ContextCompat.getColor(context, R.color.sc_whitecolor))
        background = ContextCompat.getDrawable(context, R.drawable.sc_brown_button_drawable)
        createProgressBar()
        // Installs an empty click callback, so the button is clickable even before a caller
        // supplies a real target.
        addTarget {}
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        // Multiplying by opaque white leaves the spinner's existing colours unchanged.
        progressBar.indeterminateDrawable.setColorFilter(0xFFFFFFFF.toInt(), android.graphics.PorterDuff.Mode.MULTIPLY)
        progressBar.visibility = GONE
        addView(progressBar)
    }

    /**
     * While progress is shown the label is cleared and the button disabled. Hiding the progress
     * restores the given text and re-enables the button.
     */
    fun configureNextButtonShowProgressBar(string: String, showProgress: Boolean) {
        if (showProgress) {
            progressBar.visibility = VISIBLE
            text = ""
            isClickable = false
            isEnabled = false
        } else {
            progressBar.visibility = GONE
            text = string
            isClickable = true
            isEnabled = true
        }
    }

    override var textColor: Int
        get() = super.textColor
        set(color) {
            super.textColor = color
            invalidate()
        }

    private val progressBarFrame: Rect
        get() {
            var rect = Rect()
            // Centres a rectangle the size of bgFrame; since bgFrame fills the view, the spinner
            // covers the full button.
            rect.left = ((width - bgFrame.width()) / 2).toInt()
            rect.top = ((height - bgFrame.height()) / 2).toInt()
            rect.right = (rect.left + bgFrame.width()).toInt()
            rect.bottom = (rect.top + bgFrame.height()).toInt()
            return rect
        }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The parent's onLayout already fills bgFrame; it is set again here before the spinner is
        // positioned.
        super.onLayout(changed, left, top, right, bottom)
        bgFrame.left = 0f
        bgFrame.top = 0f
        bgFrame.right = width.toFloat()
        bgFrame.bottom = (bottom - top).toFloat()
        val progressBarFrame = progressBarFrame
        progressBar.layout(progressBarFrame.left, progressBarFrame.top, progressBarFrame.right, progressBarFrame.bottom)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Unlike ZButton, disabled touches are still handed to the default handling.
        if (!isEnabled) {
            return super.onTouchEvent(event)
        }

        when (event?.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> animate().setDuration(animate().duration).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                animate().setDuration(animate().duration).start()
            }

        }
        return super.onTouchEvent(event)
    }
}
