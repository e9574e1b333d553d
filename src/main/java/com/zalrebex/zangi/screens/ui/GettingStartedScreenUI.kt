/*
 * Lays out an onboarding screen by hand: a full-size ViewPager behind a horizontally centered
 * Lottie animation, and a bottom bar with a previous button, a page indicator and a next button.
 * onMeasure sizes the children from the parent's specs, and onLayout places them from the actual
 * bounds. The animation's top depends on whether the screen is wider than tall, and the side
 * margins of the bottom bar depend on isTablet. The init block creates the children, and the
 * public view fields expose them for wiring up.
 */
package com.zalrebex.zangi.screens.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatScreenManager
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType

@SuppressLint("ViewConstructor")
class GettingStartedScreenUI(context: Context, private var isTablet: Boolean) : FrameLayout(context) {
    /**
     * One 220dp square box, used both to measure the animation and to center it in onLayout.
     */
    private val animationViewSize = dpToPx(220)

    var viewPager: ViewPager? = null
    var animationView: LottieAnimationView? = null
    var nextBtn: TextView? = null
    var previewBtn: TextView? = null
    private var pageLiner: LinearLayout? = null
    var pageIndicator: PageIndicatorView? = null

    private fun createViewPager() {
        this.viewPager = ViewPager(context)
        this.viewPager?.setId(R.id.view_pager)
        addView(this.viewPager)
    }

    private fun createAnimationView() {
        this.animationView = LottieAnimationView(context)
        // The animation plays once and does not repeat.
        this.animationView?.loop(false)
        addView(this.animationView)
    }

    private fun createNextBtn() {
        nextBtn = TextView(context)
        nextBtn?.setId(R.id.next_button_id)
        // The arrow icon is drawn to the right of any label text.
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
        nextBtn?.setMaxLines(1)
        nextBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        nextBtn?.setTextSize(18f)
        nextBtn?.setGravity(Gravity.CENTER)
        nextBtn?.setTypeface(Typeface.DEFAULT_BOLD)
        addView(nextBtn)
    }

    private fun createPageIndicator() {
        pageLiner = LinearLayout(context)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER
        pageLiner?.setGravity(Gravity.CENTER)
        pageIndicator = PageIndicatorView(context)
        pageIndicator?.setId(R.id.pager_indicator)
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.setSelectedColor(ContextCompat.getColor(context, R.color.app_main_color))
        pageIndicator?.setUnselectedColor(ContextCompat.getColor(context, R.color.app_gray_4))
        pageIndicator?.setPadding(20)
        // The indicator shows a fixed four dots, and with dynamic count off it does not change
        // that number by itself.
        pageIndicator?.setCount(4)
        pageIndicator?.setRadius(3)
        pageLiner?.addView(pageIndicator)
        addView(pageLiner)
    }

    private fun createPreviewBtn() {
        previewBtn = TextView(context)
        previewBtn?.setId(R.id.preview_button_id)
        previewBtn?.setMaxLines(1)
        previewBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        previewBtn?.setTextSize(18f)
        // The previous button starts GONE; it is still measured and laid out below but not drawn
        // until made visible.
        previewBtn?.setVisibility(GONE)
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.prev, 0, 0, 0)
        addView(previewBtn)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)

        // The pager gets exactly the parent's height and at most its width.
        viewPager?.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        )

        animationView?.measure(
                MeasureSpec.makeMeasureSpec(animationViewSize, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(animationViewSize, MeasureSpec.EXACTLY)
        )

        previewBtn?.measure(
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY)
        )

        // The indicator row is measured at exactly half the width and 30dp tall.
        pageLiner?.measure(
                MeasureSpec.makeMeasureSpec((w / 2), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY)
        )

        // The next button is measured at w/2 + 30dp, but onLayout gives it the right quarter minus
        // a margin. For example, w=1080 at 3x density measures 630 but lays out from 810 to 1050.
        nextBtn?.measure(
                MeasureSpec.makeMeasureSpec(w - ((w / 2) - dpToPx(30)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx(30), MeasureSpec.EXACTLY)
        )
        // Passes the incoming spec values straight through as this view's size.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val h = bottom - top
        val w = right - left
        viewPager?.layout(0, 0, w, h)
        // In landscape the animation sits at the top; in portrait its offset comes from half the
        // width less 100 dp, run through ChatScreenManager.pxToDp.
        val animationViewTop = if (w > h) 0 else ChatScreenManager.pxToDp(((w / 2) - dpToPx(100)))
        // For w=1080 at 3x density the 660px box starts at 210, which centers it.
        val animationViewLeft = (w - animationViewSize) / 2
        this.animationView?.layout(animationViewLeft, animationViewTop, animationViewLeft + animationViewSize, animationViewTop + animationViewSize)
        // A labelled next button gets extra vertical room
        val countExtraMargin = if (nextBtn?.text.isNullOrEmpty()) 0 else dpToPx(5)
        // Tablets inset the buttons 60dp from the sides, other devices 10dp. The bar runs from
        // h-46dp to h-18dp, and a labelled next button extends 5dp past it on each side.
        if (isTablet) {
            previewBtn?.layout(dpToPx(60), h - dpToPx(46), (w / 4), h - dpToPx(18))
            nextBtn?.layout((w / 4) + (w / 2), h - dpToPx(46) - countExtraMargin, w - dpToPx(60), h - dpToPx(18) + countExtraMargin)
        } else {
            previewBtn?.layout(dpToPx(10), h - dpToPx(46), (w / 4), h - dpToPx(18))
            nextBtn?.layout((w / 4) + (w / 2), h - dpToPx(46) - countExtraMargin, w - dpToPx(10), h - dpToPx(18) + countExtraMargin)
        }
        // This is set on every layout and replaces the CENTER gravity from creation, so the label
        // and arrow sit at the end edge.
        nextBtn?.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        // The indicator takes the middle half, from w/4 to 3w/4, between the two buttons.
        pageLiner?.layout((w / 4), h - dpToPx(46), (w / 4) + (w / 2), h - dpToPx(18))
    }

    /**
     * The pager is added first so it sits at the back, and the animation and bottom bar draw over
     * it.
     */
    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
    }
}
