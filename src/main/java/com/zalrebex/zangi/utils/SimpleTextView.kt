/*
 * Draws text through its own StaticLayout instead of a TextView, with optional bitmaps on the left
 * and right. Setting text clears the cached paint height and rebuilds the layout at once if the
 * view has been laid out since it was last attached; otherwise it requests a layout. onMeasure
 * builds the layout for the measured width, and calcOffset derives the text size and the
 * horizontal offset that onDraw uses. textHeightPaint and textWidthPaint estimate size from the
 * paint alone, without a layout.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import com.zalrebex.zangi.dpToPx
import kotlin.math.ceil

class SimpleTextView(context: Context) : View(context), Drawable.Callback {
    var textWidth = 0
    var textHeight = 0
    private val textPaint: TextPaint
    private val paint: Paint
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    private val rightBitmapPadding: Int
    var leftBitmapPadding: Int
    private var offsetX = 0
    var offsetY = 0f
    private var wasLayout = false
    var layout: Layout? = null
    var text: CharSequence? = null
        set(value) {
            if (field != value) {
                field = value
                _textHeightPaint = -1
                recreateLayoutMaybe()
            }
        }
    var multiLine = false
    var gravity: Int
    var isElipSizeEnd = true
    var align: Layout.Alignment = Layout.Alignment.ALIGN_OPPOSITE

    /**
     * Cached result of textHeightPaint; -1 means not yet computed.
     */
    var _textHeightPaint = -1

    /**
     * textWidth is the first line's width rounded up, and textHeight is the bottom of the first
     * line, or of the last line when multiLine is set. With left gravity the text is shifted so
     * its first line starts at x 0. If the line already starts at 0 it is pushed to the right
     * edge, so width 200 and textWidth 50 give 150; otherwise it moves 8dp left. Left padding is
     * added in every case.
     */
    private fun calcOffset(width: Int) {
        if (layout!!.lineCount > 0) {
            textWidth = ceil(layout!!.getLineWidth(0).toDouble()).toInt()
            textHeight = if (!multiLine) layout!!.getLineBottom(0) else layout!!.getLineBottom(
                layout!!.lineCount - 1
            )

            offsetX = if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
                -layout!!.getLineLeft(0).toInt()
            } else if (layout!!.getLineLeft(0) == 0f) {
                width - textWidth
            } else {
                dpToPx(-8)
            }
            offsetX += paddingLeft
        }
    }

    private fun createLayout(width: Int): Boolean {
        if (text != null) {
            // The layout is rebuilt only when its own text differs from text; any exception while
            // building keeps the previous layout.
            if (layout?.text != text) {
                try {
                    val string: CharSequence? = if (isElipSizeEnd) {
                        TextUtils.ellipsize(
                            text,
                            textPaint,
                            width.toFloat(),
                            TextUtils.TruncateAt.END
                        )
                    } else text
                    // The layout is 8dp wider than the width used for ellipsizing.
                    val padding = dpToPx(8)
                    layout = StaticLayout(
                        string, 0, string!!.length, textPaint, width + padding,
                        align, 1.0f, 0.0f, false
                    )
                    calcOffset(width)
                } catch (e: Exception) {
                    // ignore
                }
            }
        } else {
            layout = null
            textWidth = 0
            textHeight = 0
        }
        invalidate()
        return true
    }

    private fun recreateLayoutMaybe(): Boolean {
        return if (wasLayout) {
            createLayout(measuredWidth)
        } else {
            requestLayout()
            true
        }
    }

    val textHeightPaint: Int get() {
        // cached until the text changes
        if (_textHeightPaint != -1) return _textHeightPaint
        val textToMeasure = text
        // Null or empty text caches and returns 0.
        if (textToMeasure == null || textToMeasure == "") return 0.also { _textHeightPaint = it }
        val bounds = Rect()
        textPaint.getTextBounds(textToMeasure.toString(), 0, textToMeasure.length, bounds)
        // With a background, its top and bottom padding are added.
        _textHeightPaint =
            if (background != null) {
                val p = Rect()
                background?.getPadding(p)
                textPaint.measureText("Aa").toInt() + p.top + p.bottom
            } else {
                textPaint.measureText("Aa").toInt()
            }
        return _textHeightPaint
    }

    /**
     * Recomputed on each read: the text's paint width plus each bitmap's width and its padding,
     * plus the background's left and right padding. For example, a 100px text with a 20px left
     * bitmap and 8px leftBitmapPadding measures 128px.
     */
    val textWidthPaint: Int
        get() {
            val textToMeasure = text
            if (textToMeasure == null || textToMeasure == "") return 0
            var offset = 0
            if (leftBitmap != null) {
                offset += leftBitmap!!.width + leftBitmapPadding
            }
            if (rightBitmap != null) {
                offset += rightBitmap!!.width + rightBitmapPadding
            }
            return if (background != null) {
                val p = Rect()
                background?.getPadding(p)
                (textPaint.measureText(textToMeasure.toString()).toInt()) + p.left + p.right + offset
            } else {
                textPaint.measureText(textToMeasure.toString()).toInt() + offset
            }
        }

    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(bold) {
            textPaint.isFakeBoldText = bold
        }

    var textColor: Int
        get() = textPaint.color
        set(color) {
            textPaint.color = color
        }

    /**
     * The setter takes dp and stores pixels, so the getter returns pixels; an unchanged size
     * returns early.
     */
    var textSize: Int
        get() = textPaint.textSize.toInt()
        set(size) {
            val newSize = dpToPx(size).toFloat()
            if (newSize == textPaint.textSize) {
                return
            }
            textPaint.textSize = newSize
        }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    override fun onDraw(canvas: Canvas) {
        if (layout == null) return
        // A right bitmap alone sits at the right edge and resets offsetX to 0; with both bitmaps
        // the text starts after leftBitmapPadding plus 10dp. Both cases override the offset from
        // calcOffset.
        val right: Float = if (rightBitmap != null && leftBitmap == null) {
            offsetX = 0
            measuredWidth - rightBitmap!!.width.toFloat()
        } else if (rightBitmap != null && leftBitmap != null) {
            offsetX = leftBitmapPadding + dpToPx(10)
            measuredWidth - rightBitmap!!.width.toFloat() - leftBitmap!!.width - leftBitmapPadding
        } else {
            0f
        }
        if (leftBitmap != null) {
            // Centres the left bitmap on the first line: a line bottom of 40 and a bitmap height
            // of 20 give top 10.
            val top = layout!!.getLineBottom(0) / 2 - leftBitmap!!.height / 2
            canvas.drawBitmap(leftBitmap!!, 0.toFloat(), top.toFloat(), paint)
        }
        // offsetY is applied only together with a nonzero offsetX.
        if (offsetX != 0) {
            canvas.save()
            canvas.translate(offsetX.toFloat(), offsetY)
        }
        rightBitmap?.let {
            canvas.drawBitmap(it, right, dpToPx(2).toFloat(), paint)
        }
        leftBitmap?.let {
            // Shifts the layout past the left bitmap and its padding.
            canvas.translate((it.width + leftBitmapPadding).toFloat(), 0f)
        }
        layout!!.draw(canvas)
        if (offsetX != 0) {
            canvas.restore()
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Marks the view as laid out so that text changes rebuild the layout directly.
        wasLayout = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        createLayout(width)
        // An exact height spec is kept; any other mode uses the layout's textHeight.
        setMeasuredDimension(
            width,
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) height else textHeight
        )
    }

    /**
     * Only redraws; the layout and offsets are not rebuilt.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(left: Bitmap?, right: Bitmap?) {
        leftBitmap = left
        rightBitmap = right
        invalidate()
    }

    /**
     * Returning false lets the framework apply alpha without an offscreen buffer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    init {
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        gravity = Gravity.TOP or Gravity.START
        rightBitmapPadding = dpToPx(2)
        leftBitmapPadding = dpToPx(4)
    }
}
