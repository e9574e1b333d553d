/*
 * Lays out a full-screen ViewPager with overlays for the intro screens: a 220dp Lottie animation
 * near the top, a bottom bar with a previous button, a page indicator and a next button, and a
 * close icon in the top-right corner. init creates the views in a set order and adds them to this
 * FrameLayout, so the pager, added first, is drawn beneath the rest. onMeasure gives each child a
 * fixed size or one derived from the screen. onLayout places each child by hand and uses isTablet
 * to choose the side insets of the bottom buttons.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.AppUtils
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType

/**
 * isTablet is read on each layout pass; changing it does not by itself request a new layout.
 */
class WhyZangiFragmentActivityUI(context: Context, var isTablet: Boolean) : FrameLayout(context) {

    var previewBtn: TextView? = null
    var nextBtn: TextView? = null
    var viewPager: ViewPager? = null
    var pageIndicator: PageIndicatorView? = null
    var closeImageView: ImageView? = null
    var pageLiner: LinearLayout? = null
    var animationView: LottieAnimationView? = null

    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
        createCloseImageView()
    }

    fun createAnimationView() {
        animationView = LottieAnimationView(context)
        // loop(false) makes the animation stop after one playback instead of repeating.
        animationView?.loop(false)
        addView(animationView)
    }

    fun createCloseImageView() {
        closeImageView = ImageView(context)
        closeImageView?.id = R.id.close_button
        closeImageView?.background = ContextCompat.getDrawable(context, R.drawable.cancel_button)
        addView(closeImageView)
    }

    fun createNextBtn() {
        nextBtn = TextView(context)
        nextBtn?.id = R.id.next_button_id
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
        nextBtn?.maxLines = 1
        nextBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        nextBtn?.textSize = 16f
        addView(nextBtn)
    }

    fun createPageIndicator() {
        // The indicator is wrapped in a LinearLayout with centered gravity so its dots can be
        // centered inside the slot the wrapper gets in onLayout.
        pageLiner = LinearLayout(context)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        pageLiner?.gravity = Gravity.CENTER

        pageIndicator = PageIndicatorView(context)
        pageIndicator?.id = R.id.pager_indicator
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.selectedColor = ContextCompat.getColor(context, R.color.app_main_color)
        pageIndicator?.unselectedColor = ContextCompat.getColor(context, R.color.app_gray_4)
        pageIndicator?.setPadding(20)
        // The number of dots is a literal 4, so adding or removing intro pages means changing it
        // here.
        pageIndicator?.count = 4
        pageIndicator?.radius = 3
        pageLiner?.addView(pageIndicator)
        addView(pageLiner)
    }

    fun createPreviewBtn() {
        previewBtn = TextView(context)
        previewBtn?.id = R.id.preview_button_id
        previewBtn?.maxLines = 1
        previewBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        previewBtn?.textSize = 16f
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.prev, 0, 0, 0);
        addView(previewBtn)
    }

    fun createViewPager() {
        viewPager = ViewPager(context)
        viewPager?.id = R.id.view_pager
        addView(viewPager)
    }

    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        val height = p4 - p2
        val width = p3 - p1

        viewPager?.layout(
            0,
            0,
            width,
            height
        )
        // Centers the 220dp animation horizontally. When width <= height, the top offset is
        // width/2 minus 100dp passed through AppUtils.pxToDp; otherwise the animation sits at the
        // top edge.
        val leftAnimation = (width - dpToPx(220)) / 2
        var topAnimation = 0
        if(width <= height) {
            topAnimation = AppUtils.pxToDp(width/2 - dpToPx(100))
        }
        animationView?.layout(
                leftAnimation,
                topAnimation,
                leftAnimation + dpToPx(220),
                topAnimation + dpToPx(220)
        )

        // The bottom bar is a 30dp strip ending 16dp above the bottom edge, split into a quarter,
        // a half and a quarter of the width. Tablets inset the outer edges of the two buttons by
        // 60dp and phones by 10dp. Example for a phone with dpToPx(1) = 3 and width 1080: previous
        // spans 30–270 px, the indicator 270–810 px and next 810–1050 px.
        if (isTablet){
            previewBtn?.layout(
                    dpToPx(60),
                    height - dpToPx(46),
                    width / 4,
                    height - dpToPx(16)
            )
            nextBtn?.layout(
                    width / 4 + width / 2,
                    height - dpToPx(46),
                    width / 4 + width / 2 + width / 4 - dpToPx(60),
                    height - dpToPx(16)
            )
        } else {
            previewBtn?.layout(
                dpToPx(10),
                height - dpToPx(46),
                width / 4,
                height - dpToPx(16)
            )
            nextBtn?.layout(
                width / 4 + width / 2,
                height - dpToPx(46),
                width / 4 + width / 2 + width / 4 - dpToPx(10),
                height - dpToPx(16)
            )
        }
        pageLiner?.layout(
            width / 4,
            height - dpToPx(46),
            width / 4 + width / 2,
            height - dpToPx(16)
        )
        // A 25dp square kept 16dp in from the top and right edges.
        closeImageView?.layout(
                width - dpToPx(16) - dpToPx(25),
                dpToPx(16),
                width - dpToPx(16),
                dpToPx(16) + dpToPx(25)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // The pager gets exactly the full height and at most the full width; onLayout then gives
        // it the whole view.
        viewPager?.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        animationView?.measure(
                MeasureSpec.makeMeasureSpec(dpToPx(220), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dpToPx(220), MeasureSpec.EXACTLY)
        )

        // The buttons are measured at most 30dp wide and exactly 30dp tall, which matches the
        // height of the bottom strip; their width on screen comes from the bounds set in onLayout.
        previewBtn?.measure(
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY)
        )
        // The wrapper's measured size equals its layout slot, half the width by 30dp, so its
        // centered gravity places the indicator in the middle of that slot.
        pageLiner?.measure(
                MeasureSpec.makeMeasureSpec(width/2, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY)
        )
        nextBtn?.measure(
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY)
        )
        closeImageView?.measure(
                MeasureSpec.makeMeasureSpec(dpToPx(25), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx(25), MeasureSpec.EXACTLY)
        )
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
