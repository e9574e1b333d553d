/*
 * An open base for profile screens. Its init creates a RecyclerView and a hidden ProgressBar and
 * adds both to the inherited contentView. In onMeasure, the list is given exactly this view's spec
 * sizes and the progress bar a 50dp square. onLayout then fills the view with the list and centres
 * the progress bar. setImage puts either the given bitmap or the resId drawable into imageView,
 * blurring it on API 17 and above.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.layouts.SCBaseViewNativeAndroid
import com.zalrebex.zangi.socios.utils.BlurUtils

open class SCBaseProfileScreen(context: Context) : SCBaseViewNativeAndroid(context) {
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    /**
     * This is the drawable that setImage decodes when it receives a null bitmap. A subclass can
     * change it before calling setImage.
     */
    var resId = R.drawable.picture

    init {
        createRecyclerView()
        createProgressBar()
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context).apply {
            visibility = View.GONE
        }
        contentView.addView(progressBar)
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            clipToPadding = false
            // This adds 102dp above the first row. Because clipToPadding is false, rows stay drawn
            // while they scroll through that padded band.
            setPadding(paddingLeft, paddingTop + dpToPx(102), paddingRight, paddingBottom)
        }
        contentView.addView(recyclerView)
    }

    private fun getRecyclerViewRect(): Rect {
        val recyclerViewRect = Rect()
        recyclerViewRect.left = 0
        recyclerViewRect.top = 0
        // The rectangle uses this view's own width and height in local coordinates, so the list
        // covers the whole screen.
        recyclerViewRect.right = width
        recyclerViewRect.bottom = height
        return recyclerViewRect
    }

    /**
     * Every branch returns the spec's size, so the mode has no effect. For example, an AT_MOST
     * spec of 800 gives 800.
     */
    private fun resolveDefaultSize(desiredSize: Int): Int {
        val size: Int
        val measureMode = View.MeasureSpec.getMode(desiredSize)
        size = when (measureMode) {
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(desiredSize)
            View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.getSize(desiredSize)
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(desiredSize)
            else -> View.MeasureSpec.getSize(desiredSize)
        }
        return size
    }

    override fun getContentViewRect(): Rect {
        val contentViewRect = super.getContentViewRect()
        contentViewRect.top = dpToPx(0)
        return contentViewRect
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val recyclerViewRect = getRecyclerViewRect()
        recyclerView.layout(
            recyclerViewRect.left,
            recyclerViewRect.top,
            recyclerViewRect.right,
            recyclerViewRect.bottom
        )

        // The box is centred in local coordinates. For example, a width of 1080 with 50dp at
        // density 3 (150px) gives left 465 and right 615.
        val progressLeft = ((r - l) - dpToPx(50)) / 2
        val progressTop = ((b - t) - dpToPx(50)) / 2
        val progressRight = progressLeft + dpToPx(50)
        val progressBottom = progressTop + dpToPx(50)
        progressBar.layout(progressLeft, progressTop, progressRight, progressBottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = resolveDefaultSize(widthMeasureSpec)
        var height = resolveDefaultSize(heightMeasureSpec)
        progressBar.measure(
            View.MeasureSpec.makeMeasureSpec(dpToPx(50), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(dpToPx(50), View.MeasureSpec.EXACTLY)
        )
        recyclerView.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        // This replaces whatever size super.onMeasure recorded with the raw spec sizes.
        setMeasuredDimension(width, height)
    }

    fun setImage(bitmap: Bitmap?) {
        if (Build.VERSION.SDK_INT >= 17) {
            // If decodeResource returns null, the !! below throws a NullPointerException.
            val image = bitmap ?: BitmapFactory.decodeResource(resources, resId)
            val blurredBitmap = BlurUtils.blur(context, image!!)
            imageView.setImageDrawable(BitmapDrawable(resources, blurredBitmap))
        } else {
            // Below API 17 the image is shown without blur.
            val image = bitmap?.let {
                it
            } ?: BitmapFactory.decodeResource(resources, resId)
            imageView.setImageDrawable(BitmapDrawable(resources, image))
        }
    }
}
