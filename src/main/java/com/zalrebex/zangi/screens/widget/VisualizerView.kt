/*
 * Draws a scrolling bar waveform. update stores the latest amplitude and invalidates, and each
 * onDraw appends one bar whose height maps that amplitude between the minimum and maximum bar
 * heights. Bar x positions are added until the view width is filled; after that the oldest height
 * is dropped on each draw, so the bars shift left. recreate resets all state to the defaults.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.Logger

class VisualizerView : View {
    val TAG = VisualizerView::class.java.canonicalName

    private val chunkPaint = Paint()

    /**
     * This holds only the latest amplitude, so bars are added once per draw, not once per update
     * call.
     */
    private var lastFFT = 0f

    private var usagedWidth = 0.0
    private var chunkHeights: ArrayList<Float> = ArrayList<Float>()
    private var chunkWidths: ArrayList<Double> = ArrayList()
    private var chunkWidth = DEFOULT_CHUNK_WIDTH
    private var chunkSpacing = DEFOULT_CHUNK_SPACING
    private var maxChunkHeight = DEFOULT_MAX_CHUNK_HEIGHT
    private var minChunkHeight = DEFOULT_MIN_CHUNK_HEIGHT
    private var topBottomPadding = DEFOULT_TOP_BOTTOM_PADDING

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        Logger.warning(TAG, "init")
        lastFFT = 0f
        chunkPaint.strokeWidth = chunkWidth
        chunkPaint.color = resources.getColor(R.color.app_main_color)
        chunkPaint.isAntiAlias = true
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fullChunkWidth = chunkWidth + chunkSpacing
        // For example, a 300px view with 2px bars and 1px spacing at density 1 gives 100 slots.
        val chunkAmount = width / fullChunkWidth.toDouble()
        val middleY = (height / 2).toFloat()

        // once the view is full, drop the oldest height so the bars scroll
        if (chunkWidths.size >= chunkAmount) { if (chunkHeights.size >= chunkAmount) chunkHeights.removeAt(0) } else {
            // Each new slot sits one full chunk width further right, so the first bar is at
            // fullChunkWidth, not at 0.
            usagedWidth += fullChunkWidth
            chunkWidths.add(chunkWidths.size, usagedWidth)
        }
        // A maximum of 0 means unset and is taken from the view height minus both paddings; a
        // value already set is still clamped to that space.
        if (maxChunkHeight == UNINITIALIZED) {
            maxChunkHeight = height - topBottomPadding * 2
        } else if (maxChunkHeight > height - topBottomPadding * 2) {
            maxChunkHeight = height - topBottomPadding * 2
        }
        val factor = maxChunkHeight - minChunkHeight
        // Returning here adds no bar and draws nothing for this frame, for example when the
        // available height equals the minimum bar height.
        if (factor == 0f) return
        val ampReportPart = MAX_REPORTABLE_AMP / factor
        if (ampReportPart == 0f) return
        // For example, with a maximum of 80 and a minimum of 3, factor is 77 and ampReportPart is
        // about 295.6, so amplitude 11380 gives a bar of about 41.5 px. From here on this local
        // shadows the view's height.
        var height = minChunkHeight + lastFFT / ampReportPart
        if (height > maxChunkHeight) height = maxChunkHeight else if (height < minChunkHeight) height = minChunkHeight
        chunkHeights.add(chunkHeights.size, height)

        // The bar just appended is not drawn in this frame; each earlier height is paired with the
        // slot position at the same index.
        val lenDrawn = chunkHeights.size - 1
        var i = 0
        while (i < lenDrawn) {
            canvas.drawLine(chunkWidths[i].toFloat(), middleY - chunkHeights[i] / 2, chunkWidths[i].toFloat(), middleY + chunkHeights[i] / 2, chunkPaint)
            ++i
        }
    }

    fun recreate() {
        Logger.warning(TAG, "recreate")
        lastFFT = 0f
        usagedWidth = 0.0
        chunkWidths = ArrayList()
        chunkHeights = ArrayList()
        chunkWidth = DEFOULT_CHUNK_WIDTH
        chunkSpacing = DEFOULT_CHUNK_SPACING
        maxChunkHeight = DEFOULT_MAX_CHUNK_HEIGHT
        minChunkHeight = DEFOULT_MIN_CHUNK_HEIGHT
        topBottomPadding = DEFOULT_TOP_BOTTOM_PADDING
        invalidate()
    }

    fun update(amp: Int) {
        lastFFT = amp.toFloat()
        invalidate()
    }

    companion object {
        private val UNINITIALIZED = 0.0f
        private val DENSITY = Resources.getSystem().displayMetrics.density

        private val DEFOULT_CHUNK_WIDTH = 2 * DENSITY
        private val DEFOULT_CHUNK_SPACING = 1 * DENSITY
        private val DEFOULT_MAX_CHUNK_HEIGHT = UNINITIALIZED
        private val DEFOULT_MIN_CHUNK_HEIGHT = 3 * DENSITY
        private val DEFOULT_TOP_BOTTOM_PADDING = 10 * DENSITY
        /**
         * The amplitude that maps to full bar height; only this class can change it.
         */
        var MAX_REPORTABLE_AMP = 22760.0f
            private set
    }
}
