package com.zalrebex.zangi.screens.settings.premium

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View

import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.managers.PaintManager

/**
 * Card for one premium item drawn directly on the canvas: title on top, price and period in one
 * corner column, wrapped description below.
 */
class MyPremiumsAdapterItemView(context: Context) : View(context) {
    private var item: PremiumItem? = null
    private val itemHeight = dpToPx(120)
    private var descriptionRect: Rect? = null
    private var titleRect: Rect? = null
    private var priceTextRect: Rect? = null
    private var priceTextTimeRect: Rect? = null
    private val titlePaint = PaintManager.getHeaderPaint16()
    private val descriptionPaint = PaintManager.getSubscriptionPaint()
    private var staticLayout: StaticLayout? = null
    /**
     * Read once at construction, so a direction change needs a new view.
     */
    private var isRTL = LayoutDirectionManager.isRtl

    override fun onDraw(canvas: Canvas?) {
        val item = item
        if (item != null && canvas != null) {
            // In RTL the title and description hug the right edge and the price column moves to
            // the left.
            if (isRTL)
                leftDraw(item, canvas)
            else
                rightDraw(item, canvas)
        } else {
            super.onDraw(canvas)
        }
    }

    /**
     * Relies on onMeasure having run with an item set; otherwise the price rects are still null
     * and the !! calls throw.
     */
    private fun rightDraw(premiumItem: PremiumItem, canvas: Canvas) {
        titleRect?.let {
            canvas.drawText(premiumItem.title, 0F, it.height().toFloat(), titlePaint)
            var titleHeight = it.height() + dpToPx(12)
            // Centers the price over the period text: x = width - periodWidth + (periodWidth -
            // priceWidth) / 2, e.g. 300 - 80 + (80 - 40) / 2 = 240.
            canvas.drawText(premiumItem.price, (width - priceTextTimeRect!!.width() + (priceTextTimeRect!!.width() - priceTextRect!!.width()) / 2).toFloat(), titleHeight + priceTextRect!!.height().toFloat(), titlePaint)
            canvas.drawText(premiumItem.period, (width - priceTextTimeRect!!.width()).toFloat(), titleHeight + 2 * priceTextRect!!.height() + dpToPxFloat(12F), descriptionPaint)
            // Shifts the origin below the title plus 12dp gap so the description layout draws from
            // its own top-left.
            canvas.translate(0F, titleHeight.toFloat())
            staticLayout?.draw(canvas)
        }
    }

    private fun leftDraw(premiumItem: PremiumItem, canvas: Canvas) {
        titleRect?.let {
            canvas.drawText(premiumItem.title, (width - it.width()).toFloat(), it.height().toFloat(), titlePaint)
            var titleHeight = it.height() + dpToPx(12)
            canvas.drawText(premiumItem.price, ((priceTextTimeRect!!.width() - priceTextRect!!.width()) / 2).toFloat(), titleHeight + priceTextRect!!.height().toFloat(), titlePaint)
            canvas.drawText(premiumItem.period, 0F, titleHeight + 2 * priceTextRect!!.height() + dpToPxFloat(12F), descriptionPaint)
            // Right-aligns the description block, whose width is three quarters of the view width.
            canvas.translate((width - staticLayout!!.width).toFloat(), titleHeight.toFloat())
            staticLayout?.draw(canvas)
        }
    }

    /**
     * Text layout and bounds are rebuilt from the measured width; height is always a fixed 120dp
     * regardless of description length.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        createStaticLayout(width)
        createRects(width)
        setMeasuredDimension(width, itemHeight)
    }

    /**
     * Rects are reset every pass so an item with no text leaves empty bounds instead of stale
     * ones.
     */
    private fun createRects(width: Int) {
        titleRect = Rect()
        descriptionRect = Rect()
        priceTextRect = Rect()
        priceTextTimeRect = Rect()
        item?.let {
            titlePaint.getTextBounds(it.title, 0, it.title.length, titleRect!!)
            descriptionPaint.getTextBounds(it.description, 0, it.description.length, descriptionRect!!)
            titlePaint.getTextBounds(it.price, 0, it.price.length, priceTextRect!!)
            descriptionPaint.getTextBounds(it.period, 0, it.period.length, priceTextTimeRect!!)
        }

    }

    private fun createStaticLayout(width: Int) {
        item?.let {
            // Description wraps at three quarters of the width, leaving the remaining quarter for
            // the price column.
            staticLayout = StaticLayout(it.description, 0, it.description.length, descriptionPaint, width / 4 * 3, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        }
    }

    /**
     * Only invalidates; layout and rects are not rebuilt until the next measure pass.
     */
    private fun setItem(item: PremiumItem?) {
        this.item = item
        invalidate()
    }

    fun configureItem(premiumItem: PremiumItem?) {
        setItem(premiumItem)
    }
}
