package com.zalrebex.zangi.socios.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

/**
 * The profile media editor's screen: the pages of picked media, the cancel/confirm bar under them,
 * and the crop buttons (cancel, done, rotate) shown in their place while cropping. Every button
 * hands its id to the delegate.
 */
@SuppressLint("ViewConstructor")
class SCProfileMediaGaleryUi(context: Context) : RelativeLayout(context) {

    /**
     * clickFunctionality gets the clicked button's view id: bottom_bar_cancle, bottom_bar_confirm,
     * cancel_draw_btn, done_draw_btn or rotate_btn.
     */
    interface Delegate {
        fun clickFunctionality(i: Int)
    }

    /** A ViewPager whose swiping can be turned off, as cropping and drawing need. */
    class PagingViewPager(context: Context) : ViewPager(context) {
        private var pagingEnabled = true

        fun setPagingEnabled(enabled: Boolean) {
            pagingEnabled = enabled
        }

        /**
         * While paging is off, the pager neither intercepts nor handles touches, so they reach the
         * page's own views.
         */
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)
    }

    /**
     * Properties are set up in the order declared, before the init block below, which relies on
     * all of them. The bars use this height and the rotate button uses it too.
     */
    private val BAR_HEIGHT = dpToPx(56)

    var delegate: Delegate? = null
    val mViewPager = PagingViewPager(context)
    val bottomBar = LinearLayout(context)
    val tvConfirm = createButton(R.id.bottom_bar_confirm, R.string.send)
    val drawButtonsMenu = LinearLayout(context)
    val mDrawButtonsMenu: LinearLayout get() = drawButtonsMenu
    val cancelDrawBtn = createButton(R.id.cancel_draw_btn, R.string.cancel)
    val rotateImageBtn = createButton(R.id.rotate_btn, R.string.rotate)

    init {
        setBackgroundColor(Color.BLACK)
        // A view without an id does not save or restore its state, so the pager is given a
        // generated one.
        mViewPager.id = View.generateViewId()
        addView(mViewPager, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        bottomBar.orientation = LinearLayout.HORIZONTAL
        bottomBar.setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_transparent_40))
        bottomBar.addView(createButton(R.id.bottom_bar_cancle, R.string.cancel), LinearLayout.LayoutParams(0, BAR_HEIGHT, 1f))
        bottomBar.addView(tvConfirm, LinearLayout.LayoutParams(0, BAR_HEIGHT, 1f))
        // Both bars use barParams and sit in the same bottom strip. The draw menu is added later,
        // so it draws over this one whenever both are visible.
        addView(bottomBar, barParams())

        drawButtonsMenu.orientation = LinearLayout.HORIZONTAL
        drawButtonsMenu.setBackgroundColor(ContextCompat.getColor(context, R.color.color_black_transparent_40))
        drawButtonsMenu.visibility = View.GONE
        drawButtonsMenu.addView(cancelDrawBtn, LinearLayout.LayoutParams(0, BAR_HEIGHT, 1f))
        drawButtonsMenu.addView(createButton(R.id.done_draw_btn, R.string.done_btn), LinearLayout.LayoutParams(0, BAR_HEIGHT, 1f))
        addView(drawButtonsMenu, barParams())

        // Hidden at first, like the draw menu; pinned 24dp below the top edge at the end side.
        rotateImageBtn.visibility = View.GONE
        val rotateParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, BAR_HEIGHT)
        rotateParams.addRule(ALIGN_PARENT_TOP)
        rotateParams.addRule(ALIGN_PARENT_END)
        rotateParams.topMargin = dpToPx(24)
        addView(rotateImageBtn, rotateParams)
    }

    /**
     * A new object for each bar, full width and BAR_HEIGHT tall at the bottom, so the two bars
     * never share one LayoutParams.
     */
    private fun barParams(): LayoutParams {
        val params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BAR_HEIGHT)
        params.addRule(ALIGN_PARENT_BOTTOM)
        return params
    }

    private fun createButton(viewId: Int, textRes: Int): TextView {
        val button = TextView(context)
        button.id = viewId
        button.setText(textRes)
        button.setTextColor(Color.WHITE)
        // Sized in dp rather than sp, so the user's font scale does not change these labels.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        button.gravity = Gravity.CENTER
        button.setPadding(dpToPx(16), 0, dpToPx(16), 0)
        // The delegate is read at click time. One set after construction still gets clicks, and
        // clicks are dropped while it is null.
        button.setOnClickListener { delegate?.clickFunctionality(it.id) }
        return button
    }
}
