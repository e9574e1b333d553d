/*
 * A view that draws a checkbox bitmap from IconCache at its top-left corner and always measures as
 * a square of widthHeight pixels, whatever the parent requests. Setting isCheked chooses the
 * bitmap and invalidates the view, so checkBoxDrawable stays null and nothing is drawn until
 * isCheked is first assigned.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.IconCache

class CustomCheckBox(context: Context) : View(context) {

    var checkBoxDrawable: Bitmap? = null
    var hasBackGround = false
    var widthHeight = 25.dpToPx()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        checkBoxDrawable?.let { canvas?.drawBitmap(it, 0f, 0f, paint) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthHeight, widthHeight)
    }

    var isCheked: Boolean = false
        set(value) {
            // With hasBackGround true, the enabled bitmap is shown whatever the checked value is.
            // The flag is read only here, so set it before isCheked.
            if (hasBackGround) {
                checkBoxDrawable = IconCache.enabledCheckBoxBitmap
            } else {
                checkBoxDrawable = if (value) IconCache.selectedCheckBoxBitmap else IconCache.uncheckedCheckBoxBitmap
            }
            field = value
            invalidate()
        }
}
