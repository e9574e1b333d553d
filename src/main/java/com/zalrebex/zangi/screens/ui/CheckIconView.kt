/*
 * Draws one check bitmap, taken from IconCache at construction, centred in whatever space the view
 * gets. viewWidth and viewHeight report the bitmap's size so callers can size the view, and both
 * are 0 when there is no bitmap.
 */
package com.zalrebex.zangi.screens.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

import com.zalrebex.zangi.managers.IconCache

class CheckIconView(context: Context) : View(context) {

    private var bitmap: Bitmap? = null
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectF: RectF = RectF()

    val viewHeight: Int
        get() = bitmap?.height ?: 0

    val viewWidth: Int
        get() = bitmap?.width ?: 0

    init {
        bitmap = IconCache.checkGreenBitmap
    }

    override fun onDraw(canvas: Canvas) {
        // The bitmap must be non-null by the first draw. For centring, a 100-wide view with a
        // 40-wide bitmap draws at x = 50 - 20 = 30.
        canvas?.drawBitmap(bitmap!!, width / 2f - viewWidth / 2f, height / 2f - viewHeight / 2f, paint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        rectF.left = left.toFloat()
        rectF.top = top.toFloat()
        rectF.right = right.toFloat()
        rectF.bottom = bottom.toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
