/*
 * Builds one fixed onboarding page as a FrameLayout with four centered TextViews stacked in a
 * single column: a bold page title, a bold subtitle, a body text limited to four lines, and a
 * learn-more label in the main app color. The init block creates and adds the views once. Each
 * onLayout pass then works out a top offset from the current size and places every child in a
 * full-width band below that offset.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

class GettingSartedSecondPageUi(ctx: Context) : FrameLayout(ctx) {

    var pageTitleTextView: TextView? = null
    var titleTextView: TextView? = null
    var infoTextView: TextView? = null
    var learnMoreButton: TextView? = null

    /**
     * Top edge of the first band. onLayout overwrites it on every pass, so a value set from
     * outside lasts only until the next layout.
     */
    var PARENT_TOP_MARGIN = 0.dpToPx()


    /**
     * This call order sets the child index order, so a later view draws above an earlier one
     * wherever their bands overlap.
     */
    init {
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }


    fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_second_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // Text past four lines is cut off rather than growing, because onLayout gives this view a
        // fixed-height band.
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }


    fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(learnMoreButton)
    }


    fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        // The style is applied after the bold typeface is set. The !! depends on the assignment
        // two lines above.
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_second_page_title)
        addView(pageTitleTextView)
    }


    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_second_title)
        addView(titleTextView)
    }


    /**
     * Reports the incoming specs directly and measures no children. Each child's bounds come only
     * from its layout call in onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w: Int = r - l
        val h: Int = b - t


        // A wide (landscape) frame pulls the column above the horizontal midpoint, and a tall one
        // pushes it below. For example, w = 1080 and h = 1920 gives 540 plus 50.dpToPx(), while w
        // = 1920 and h = 1080 gives 960 minus 160.dpToPx().
        if (w > h) {
            PARENT_TOP_MARGIN = w / 2 - 160.dpToPx()
        } else {
            PARENT_TOP_MARGIN = w / 2 + 50.dpToPx()
        }

        // The title and subtitle each get a band of 50.dpToPx(). The info band is 140.dpToPx()
        // tall. The button band starts 100.dpToPx() below the info top, which is still inside the
        // info band.
        pageTitleTextView?.layout(0, PARENT_TOP_MARGIN, w, PARENT_TOP_MARGIN + 50.dpToPx())
        titleTextView?.layout(0, PARENT_TOP_MARGIN + 50.dpToPx(), w, PARENT_TOP_MARGIN + 50.dpToPx() * 2)
        infoTextView?.layout(0, PARENT_TOP_MARGIN + 50.dpToPx() * 2, w, PARENT_TOP_MARGIN + 50.dpToPx() * 2 + 140.dpToPx())
        learnMoreButton?.layout(0, PARENT_TOP_MARGIN + 50.dpToPx() * 2 + 100.dpToPx(), w, PARENT_TOP_MARGIN + 50.dpToPx() * 3 + 100.dpToPx())
    }

}
