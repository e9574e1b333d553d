/*
 * Draws a single filled triangle whose apex follows trianglePosition horizontally. Setting that
 * property redraws the view at once.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class ZRectangleView(context: Context) : View(context) {

    private val trianglePath = Path()

    private val trianglePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    var trianglePosition = 0
        set(value) {
            field = value
            invalidate()
        }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        trianglePath.reset()
        // With trianglePosition 200, the apex sits at (200, 50) and the base runs from (110, 175)
        // to (290, 175). All values are raw pixels.
        trianglePath.moveTo(trianglePosition.toFloat(), 50F)
        trianglePath.lineTo(trianglePosition - 90F, 175F)
        trianglePath.lineTo(trianglePosition + 90F, 175F)
        trianglePath.close()
        canvas.drawPath(trianglePath, trianglePaint)
    }

}
