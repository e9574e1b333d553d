/*
 * A full-size frame layout that draws a logo image reaching above its top edge, with a rounded
 * white content panel stacked over it that the user can drag up and down. Each touch move on the
 * panel stores the finger's raw y minus 330dp in scrollingDeltaY and requests layout. onLayout
 * then calls getContentViewRect, which puts the panel top at 30dp plus that delta, kept between
 * minY and 30dp. ContentView paints a shadowed rounded rectangle starting at
 * contentViewWhiteColorTop and clips its children to that shape.
 */
package com.zalrebex.zangi.socios.layouts

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.utils.UIUtils

open class SCBaseViewNativeAndroid(context: Context): FrameLayout(context) {

    lateinit var imageView: ImageView
    val contentView: ContentView = ContentView(context)
    protected var screenRealHeight = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The y offset inside ContentView where its rounded background begins; it is read only when
     * ContentView's layout bounds change.
     */
    var contentViewWhiteColorTop = dpToPxFloat(90f)

    var hasContentViewScrolling = true
    var scrollingDeltaY = 0f

    /**
     * The smallest top the panel may take. It is 36dp when the action bar height is under 1dp;
     * otherwise it is the action bar height minus 5dp.
     */
    var minY = if (UIUtils.getActionBarHeight(context) < dpToPx(1)) dpToPxFloat(36f) else UIUtils.getActionBarHeight(context) - dpToPxFloat(5f)

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.sc_backgroundcolor))

        paint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color);
        paint.setShadowLayer(15.0f, dpToPxFloat(0f), dpToPxFloat(5f), Color.BLACK);

        // The image is added first, so the content view is drawn above it.
        createImageView()
        createContentView()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createContentView(){
        contentView.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // isClickable here belongs to the outer view. Returning false leaves the event
                // unconsumed.
                if(event == null || !isClickable) return false

                // Both branches return true, so a clickable view consumes every event, even when
                // scrolling is off.
                if(hasContentViewScrolling){
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            event.y
                        }
                        MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_MOVE -> {
                            // Follow the finger, offset by 330dp
                            scrollingDeltaY = event.rawY
                            initScrollDeltaY(dpToPxFloat(330f))
                            // Layout runs again, so getContentViewRect picks up the new delta.
                            requestLayout()
                        }
                    }
                    return true
                }
                return true
            }
        })
        addView(contentView)
    }
    private fun createImageView(){
        imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP

        imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.sc_trans_white_logo))

        addView(imageView)
    }

    /**
     * Full width, from 200dp above the top to 300dp below it, so the upper part of the image is
     * off-screen.
     */
    private fun getImageViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = -dpToPx(200)
        rect.right = rect.left + width
        rect.bottom = rect.top + dpToPx(500)
        return rect
    }

    /**
     * Every mode returns the spec size, so the view takes whatever size its parent offers.
     */
    private fun resolveDefaultSize(measureSpec:Int):Int {
        val specMode = View.MeasureSpec.getMode(measureSpec)
        return when (specMode) {
            View.MeasureSpec.AT_MOST -> View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.EXACTLY -> View.MeasureSpec.getSize(measureSpec)
            View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.getSize(measureSpec)
            else -> View.MeasureSpec.getSize(measureSpec)
        }
    }

    /**
     * Subclasses can change how the raw finger y becomes the delta.
     */
    open fun initScrollDeltaY(scrollHeight: Float){
        scrollingDeltaY = scrollingDeltaY - scrollHeight
    }

    open fun getContentViewRect(): Rect {
        val rect = Rect()
        rect.left = 0
        rect.top = 0
        rect.right = rect.left + width
        // The bottom stays at the full height, so a panel dragged down becomes shorter rather than
        // moving whole.
        rect.bottom = rect.top + height

        // Keep the top between minY and 30dp
        var rectTop = dpToPxFloat(30f) + scrollingDeltaY
        if(rectTop <= minY){
            rectTop = minY
        } else if(rectTop >= dpToPxFloat(30f)){
            rectTop = dpToPxFloat(30f)
        }

        rect.top = rectTop.toInt()
        return rect
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The status bar height in whole dp; integer division drops any fraction.
        screenRealHeight = BaseScreen.getConfigurationService().statusBarHeight / dpToPx(1)

        val imageViewFrame = getImageViewRect()
        imageView.layout(imageViewFrame.left, imageViewFrame.top, imageViewFrame.right, imageViewFrame.bottom)

        val contentViewFrame = getContentViewRect()
        contentView.layout(contentViewFrame.left, contentViewFrame.top, contentViewFrame.right, contentViewFrame.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        imageView.measure(width, dpToPx(500))
        contentView.measure(width, height)

        setMeasuredDimension(width, height)
    }

    /**
     * An inner class, so its layout can read the outer contentViewWhiteColorTop.
     */
    inner class ContentView(context: Context) : FrameLayout(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var rectF = RectF()
        val clipPath  = Path()

        init {
            paint.color = ContextCompat.getColor(context, R.color.sc_light_bg_color)
            paint.setShadowLayer(dpToPxFloat(7.5f), dpToPxFloat(0f), dpToPxFloat(-0.07f), ContextCompat.getColor(context, R.color.sc_shadow_black_color))
        }

        /**
         * It paints the rounded background with 50dp corners before the children are drawn, then
         * clips the canvas to the same shape so the children cannot draw outside it.
         */
        override fun dispatchDraw(canvas: Canvas) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && canvas != null){
                canvas?.drawRoundRect(rectF, dpToPxFloat(50f), dpToPxFloat(50f), paint)
            }

            clipPath.reset()
            clipPath.addRoundRect(rectF, dpToPxFloat(50f), dpToPxFloat(50f), Path.Direction.CW);
            clipPath.close()
            canvas?.clipPath(clipPath)

            super.dispatchDraw(canvas)
            if(canvas != null) {
                canvas.restoreToCount(canvas.save());
            }
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            super.onLayout(changed, left, top, right, bottom)

            // rectF is recomputed only when the bounds change. A new contentViewWhiteColorTop
            // alone takes effect on the next changed layout.
            if(!changed) return

            rectF.left = 0f
            rectF.top = contentViewWhiteColorTop
            rectF.right = width.toFloat()
            // The bottom reaches 200dp past the view's height, so the lower rounded corners fall
            // below the visible area.
            rectF.bottom = height.toFloat() + dpToPx(200)
        }
    }

}
