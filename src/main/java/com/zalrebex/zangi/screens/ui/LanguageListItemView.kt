/*
 * Draws one language row by hand: a large black name above a smaller gray default name, both drawn
 * by TextLayoutRenderer, with a thin separator line under them unless the row is the last one.
 * configure stores the texts and the last-row flag, then asks for a redraw. onMeasure builds both
 * text layouts, onLayout sets their bounds from their heights, and onDraw paints them.
 * getViewHeight and getViewWidth report a size derived from those layouts, and the enclosing item
 * layout sizes itself from them.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.Rect
import android.view.View

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class LanguageListItemView(context: Context) : View(context) {

    private var isLastPosition: Boolean = false
    private val languageName = TextLayoutRenderer()
    private val languageDefaultName = TextLayoutRenderer()
    private val linePaint = Paint(ANTI_ALIAS_FLAG)

    private val linePaddingLeft = dpToPx(10)
    private val linePaddingRight = dpToPx(10)
    private var linePaddingTop = 0
    private var linePaddingBottom = dpToPx(2 * 2)

    private val textPaddingLeft = dpToPx(10)
    private val textPaddingRight = dpToPx(10)
    private val textPaddingTop = dpToPx(10 * 2)
    private var textPaddingBottom = 0

    private val lineWidth = dpToPxFloat(0.4f)
    private val selectedImageWidth = dpToPx(80)

    private val rectlanguageDefault = Rect()
    private val rectlanguageName = Rect()


    init {
        languageDefaultName.setText("")
        languageDefaultName.setTextSize(dpToPx(21).toFloat())
        languageDefaultName.setTextColor(Color.GRAY)

        languageName.apply {
            setBackgroundColor(Color.WHITE)
            setText("")
            setTextColor(Color.BLACK)
            setTextSize(dpToPx(12 * 2).toFloat())
            setBackgroundColor(Color.WHITE)
        }
        linePaint.apply {
            color = resources.getColor(R.color.choose_language_color)
            strokeWidth = lineWidth
        }
    }

    fun configure(languageName1: String, languageDefaultName1: String, isLastPosition: Boolean) {
        this.languageName.setText(languageName1)
        languageDefaultName.setText(languageDefaultName1)
        this.isLastPosition = isLastPosition
        invalidate()
    }

    /**
     * Sums both text heights, the top text padding and the bottom line padding; for example, text
     * heights of 60 and 50 px with paddings of 40 and 8 px give 158.
     */
    fun getViewHeight(): Float {
        return (languageDefaultName.getHeight() + languageName.getHeight() + textPaddingTop + linePaddingBottom).toFloat()
    }

    /**
     * The width comes only from the default-name text.
     */
    fun getViewWidth(): Float {
        return languageDefaultName.getWidth().toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        languageName.draw(canvas)
        languageDefaultName.draw(canvas)
        // A last row gets no separator; both texts are already drawn when this returns, so only
        // the line is skipped.
        if (isLastPosition) {
            return
        }
        // The separator sits at y = getViewHeight(), the bottom edge of the height this view
        // reports.
        canvas?.drawLine(
            linePaddingLeft.toFloat(),
            getViewHeight(),
            languageName.getWidth().toFloat() - linePaddingRight,
            getViewHeight(),
            linePaint
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        rectlanguageName.apply {
            left = linePaddingLeft
            top = textPaddingTop * 2
            right = linePaddingRight - selectedImageWidth
            bottom = languageName.getHeight() + textPaddingTop

        }

        rectlanguageDefault.apply {
            left = linePaddingLeft
            top = languageName.getHeight() + textPaddingTop * 2
            right = linePaddingRight - selectedImageWidth
            bottom = getViewHeight().toInt() + linePaddingBottom
        }
        languageName.setBounds(rectlanguageName.left, rectlanguageName.top, rectlanguageName.right, rectlanguageName.bottom)
        languageDefaultName.setBounds(rectlanguageDefault.left, rectlanguageDefault.top, rectlanguageDefault.right, rectlanguageDefault.bottom)
    }

    /**
     * Both renderers build their layouts from the incoming specs here, and getViewHeight and
     * getViewWidth read the layouts built in this step.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        languageName.buildLayout(widthMeasureSpec, heightMeasureSpec)
        languageDefaultName.buildLayout(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
