/*
 * Builds the third getting-started page as a stack of four centered text views, created and added
 * in a fixed order in init and then placed by hand in onLayout. Each layout pass first picks a
 * vertical start offset from the width and orientation and stores it in PARENT_TOP_MARGIN. It then
 * stacks the page title, title, info text and learn-more text below that offset at fixed dp
 * offsets, each spanning the full width.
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

class GettingStartedThirdPageUI(context: Context) : FrameLayout(context) {
    var pageTitleTextView: TextView? = null

    var titleTextView: TextView? = null

    var infoTextView: TextView? = null

    var learnMoreButton: TextView? = null

    /**
     * Vertical start of the text stack, in pixels; onLayout overwrites it on every pass, so a
     * value set from outside lasts only until the next layout.
     */
    var PARENT_TOP_MARGIN = dpToPx(0)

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
        infoTextView?.text = context.resources.getString(R.string.getting_started_third_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // Capped at four lines because onLayout gives this view a fixed 140dp band rather than
        // sizing it to its text.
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
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = context.resources.getString(R.string.getting_started_third_page_title)
        addView(pageTitleTextView)
    }

    fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_third_title)
        addView(titleTextView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the size offered by the parent as it is; the children are not measured here and
        // get their bounds only from onLayout.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onLayout(p0: Boolean, p1: Int, p2: Int, p3: Int, p4: Int) {
        val width = p3 - p1
        // Compares the new width with the view's height property, and starts the stack higher when
        // the view is wider than tall. Example with dpToPx(1) = 3: a 1920 px wide landscape view
        // starts at 960 - 480 = 480 px, and a 1080 px wide portrait view starts at 540 + 150 = 690
        // px.
        if (width > height) {
            PARENT_TOP_MARGIN = width / 2 - dpToPx(160)
        } else {
            PARENT_TOP_MARGIN = width / 2 + dpToPx(50)
        }

        // Row offsets from the start are: page title 0–50dp, title 50–100dp, info 100–240dp and
        // learn-more 200–250dp. Moving one row means changing the literal offsets of the rows
        // after it.
        pageTitleTextView?.layout(
                0,
                PARENT_TOP_MARGIN,
                width,
                PARENT_TOP_MARGIN + dpToPx(50)
        )
        titleTextView?.layout(
                0,
                PARENT_TOP_MARGIN + dpToPx(50),
                width,
                PARENT_TOP_MARGIN + dpToPx(50) * 2
        )

        infoTextView?.layout(
                0,
                PARENT_TOP_MARGIN + dpToPx(50) * 2,
                width,
                PARENT_TOP_MARGIN + dpToPx(50) * 2 + dpToPx(140)
        )
        learnMoreButton?.layout(
                0,
                PARENT_TOP_MARGIN + dpToPx(50) * 2 + dpToPx(100),
                width,
                PARENT_TOP_MARGIN + dpToPx(50) * 3 + dpToPx(100)
        )
    }

}
