/*
 * Draws one block of text straight onto the canvas through a cached StaticLayout. Setting text
 * rebuilds the layout at the current frame width. Font and alignment changes only update the paint
 * or the alignment field, so they reach the layout at the next rebuild in setMeasure, sizeToFit or
 * the text setter. setFrames copies the view bounds into frame and derives bgFrame, whose left
 * edge dispatchDraw reuses as the horizontal offset for centred gravity.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager

open class ZLabel(context: Context) : ZView(context) {
    /**
     * dispatchDraw compares this by exact value, so only CENTER_VERTICAL, CENTER_HORIZONTAL and
     * CENTER move the text; any other value, including combined flags, draws it at the top-left.
     */
    private var _gravity = Gravity.LEFT
    private var _align = Layout.Alignment.ALIGN_NORMAL
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    protected val bgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    protected val bgFrame: RectF = RectF()
    var staticLayout: StaticLayout? = null
    var textRealHeight: Float? = null

    var text: String = ""
        set(value) {
            field = value
            // Wraps at whatever width frame holds now; setMeasure rebuilds the layout once a new
            // width is known.
            this.createLayout(this.frame.size.width.toInt())
            this.textRealHeight = this.staticLayout?.height?.toFloat()
            invalidate()
        }

    var zFont: ZFont = ZFont(fontId = R.font.sc_muli_regular, size = dpToPxFloat(16f))
        set(value) {
            field = value
            // Only the paint changes here; the existing staticLayout keeps the old metrics until
            // createLayout runs again.
            paint.typeface = ResourcesCompat.getFont(context, value.fontId)
            paint.textSize = value.size

            requestLayout()
        }

    open var textColor: Int
        get() = this.paint.color
        set(value) {
            paint.color = value
            invalidate()
        }

    var gravity: Int
        get() {
            return _gravity
        }
        set(value) {
            _gravity = value
            invalidate()
        }

    var zTextAlignment: com.zalrebex.zangi.socios.components.TextAlignment
        get() = this.getZAlignment()
        set(value) {
            this.setZAlignment(value)
            requestLayout()
        }

    var bgColor: Int
        get() = this.bgPaint.color
        set(value) {
            bgPaint.color = value
            invalidate()
        }

    init {
        bgPaint.color = Color.TRANSPARENT
    }

    private fun createLayout(measureWidth: Int) {
        // A spacing multiplier of 1 and extra spacing of 0 keep the font's own line height; the
        // final false leaves out font padding from the layout height.
        this.staticLayout = StaticLayout(this.text, 0, this.text.length, this.paint, measureWidth, this._align, 1f, 0f, false)
    }

    /**
     * Every mode returns the spec's size unchanged, so the result never depends on the text.
     */
    protected open fun resolveDefaultSize(spec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(spec)
        when (specMode) {
            View.MeasureSpec.UNSPECIFIED -> result = View.MeasureSpec.getSize(spec)
            View.MeasureSpec.AT_MOST -> result = View.MeasureSpec.getSize(spec)
            View.MeasureSpec.EXACTLY -> result = View.MeasureSpec.getSize(spec)
            else -> {
                result = View.MeasureSpec.getSize(spec)
            }
        }
        return result
    }

    /**
     * Any alignment other than the three that setZAlignment sets reads back as center.
     */
    private fun getZAlignment(): com.zalrebex.zangi.socios.components.TextAlignment {
        return when(this._align) {
            Layout.Alignment.ALIGN_CENTER -> com.zalrebex.zangi.socios.components.TextAlignment.center
            Layout.Alignment.ALIGN_NORMAL -> com.zalrebex.zangi.socios.components.TextAlignment.left
            Layout.Alignment.ALIGN_OPPOSITE -> com.zalrebex.zangi.socios.components.TextAlignment.right
            else -> {
                com.zalrebex.zangi.socios.components.TextAlignment.center
            }
        }
    }

    private fun setZAlignment(value: com.zalrebex.zangi.socios.components.TextAlignment) {
        when(value) {
            com.zalrebex.zangi.socios.components.TextAlignment.center -> this._align = Layout.Alignment.ALIGN_CENTER
            com.zalrebex.zangi.socios.components.TextAlignment.left -> this._align = Layout.Alignment.ALIGN_NORMAL
            com.zalrebex.zangi.socios.components.TextAlignment.right -> this._align = Layout.Alignment.ALIGN_OPPOSITE
        }
    }

    override fun setFrames(animatad: Boolean) {
        super.setFrames(animatad)

        this.frame.origin.x = left.toFloat()
        this.frame.origin.y = top.toFloat()

        this.frame.size.width = (right - left).toFloat()
        this.frame.size.height = (bottom - top).toFloat()

        this.bgFrame.left = this.frame.size.width / 2 - this.staticLayout!!.getLineWidth(0) / 2
        this.bgFrame.top = 0f
        this.bgFrame.right = this.frame.size.width
        this.bgFrame.bottom = this.frame.size.height
    }

    override fun setMeasure() {
        super.setMeasure()
        // Rebuilds after the superclass measure step, using the width frame holds at that point.
        this.createLayout(this.frame.size.width.toInt())
    }

    /**
     * Sets frame height to the layout height and frame width to its widest line, so a short text
     * shrinks the frame below the width it was wrapped at; scanning from the last line to the
     * first does not change the maximum.
     */
    fun sizeToFit() {
        this.createLayout(this.frame.size.width.toInt())
        this.frame.size.height = this.staticLayout?.height?.toFloat() ?: 0f
        this.frame.size.width = 0f
        if (this.staticLayout != null) {
            for (index in 1..this.staticLayout!!.lineCount) {
                this.frame.size.width = Math.max(this.frame.size.width, this.staticLayout!!.getLineWidth(this.staticLayout!!.lineCount - index))
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        canvas?.save()

        when (this._gravity) {
            // Integer division: a 100 px view with a 40 px layout shifts the text down 50 - 20 =
            // 30 px.
            Gravity.CENTER_VERTICAL -> canvas?.translate(0f, (getHeight() / 2 - (this.staticLayout?.height
                ?: 0) / 2).toFloat())
            // bgFrame.left comes from setFrames and centres only the first line; later lines keep
            // their own alignment inside the layout.
            Gravity.CENTER_HORIZONTAL -> canvas?.translate(this.bgFrame.left, 0f)
            Gravity.CENTER -> canvas?.translate(this.bgFrame.left, (getHeight() / 2 - (this.staticLayout?.height
                ?: 0) / 2).toFloat())
        }

        staticLayout?.draw(canvas)
        canvas?.restore()
    }

    companion object {
        /**
         * Wraps the TextView's text with its own paint, aligned by the app's layout direction, and
         * returns only a size: the layout height and the width of the widest line.
         */
        internal fun measureTextView(view: TextView, measureWidth: Int): Frame {
            val rect = Frame()
            val align: Layout.Alignment = if (LayoutDirectionManager.isRtl()) Layout.Alignment.ALIGN_OPPOSITE else Layout.Alignment.ALIGN_NORMAL
            val staticLayout = StaticLayout(view.text, 0, view.text.length, view.paint, measureWidth, align, 1f, 0f, false)
            rect.size.height = staticLayout.height.toFloat()
            rect.size.width = 0f
            for (index in 1..staticLayout.lineCount) {
                rect.size.width = Math.max(rect.size.width, staticLayout.getLineWidth(staticLayout.lineCount - index))
            }
            return rect
        }

        internal fun measureLayout(label: ZLabel, measureWidth: Int): Frame {
            val rect = Frame()
            // Uses the label's paint and alignment, so the result matches what createLayout would
            // build at the same width, without replacing the label's staticLayout.
            val staticLayout = StaticLayout(label.text, 0, label.text.length, label.paint, measureWidth, label._align, 1f, 0f, false)
            rect.size.height = staticLayout.height.toFloat()
            rect.size.width = 0f
            for (index in 1..staticLayout.lineCount) {
                rect.size.width = Math.max(rect.size.width, staticLayout.getLineWidth(staticLayout.lineCount - index))
            }
            return rect
        }
    }
}
