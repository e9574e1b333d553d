package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.utils.ConfigurableCell

/**
 * Section title row 22 dp high that labels pictures or videos.
 */
class SCUserInfoRecylerTxtSection(context: Context?) : View(context), ConfigurableCell {

    private val itemHeight = dpToPx(22);
    var isVideoSel = false
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.typeface = ResourcesCompat.getFont(context!!, SociosFonts.fontId)
        paint.textSize = dpToPx(14).toFloat()
        paint.color = ContextCompat.getColor((MainApplication.context), R.color.color_black)
    }

    var sectionTex: String? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Any item that is null or not completed is treated as the videos section.
     */
    override fun configureCell(item: MediaTransferState?, position: Int) {
        if (item != null && item.completed) {
            isVideoSel = false
            sectionTex = MainApplication.context?.getString(R.string.sc_media_pictures)
        } else {
            isVideoSel = true
            sectionTex = MainApplication.context?.getString(R.string.videos)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = sectionTex
        if (text != null && text.isNotEmpty()) {
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            // Top offset that centres the text bounds vertically in the row.
            val centerYOffset: Int = (itemHeight - bounds.height()) / 2
            val x = 0f
            // The value is used as the text baseline, placed so the text bounds are centred
            // vertically in the 22 dp row.
            val y =  (centerYOffset - bounds.top).toFloat()
            canvas?.drawText(text, x, y, paint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size part of the measure spec is used as the width.
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, itemHeight)
    }

}
