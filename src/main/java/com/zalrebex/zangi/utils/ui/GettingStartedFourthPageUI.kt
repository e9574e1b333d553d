/*
 * Lays out an onboarding page as a FrameLayout with a bold page title, a bold subtitle, body text
 * capped at four lines, and a learn-more label, all centered in one column. The title band's
 * height is not fixed. onMeasure wraps the title text in a StaticLayout at the measured width, and
 * onLayout reads that layout's height to size the title band. The three bands below shift down by
 * the same amount. Because the StaticLayout is rebuilt in every onMeasure, a layout pass uses the
 * height wrapped at the most recent measure width.
 */
package com.zalrebex.zangi.utils.ui

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx

import java.text.Bidi

class GettingStartedFourthPageUI(ctx: Context) : FrameLayout(ctx) {

    /**
     * Read in init before any view is created, because both the title view and the StaticLayout
     * built from it use this text.
     */
    private var pageTitleText: String

    private var pageTitleTextView: TextView? = null
    /**
     * Rebuilt on each onMeasure. onLayout reads only its height, so the alignment chosen for it
     * does not move any child.
     */
    private var pageTitleTextLayout: StaticLayout? = null
    private var titleTextView: TextView? = null
    private var infoTextView: TextView? = null
    private var learnMoreButton: TextView? = null

    private var topMargin = 0.dpToPx()


    init {
        pageTitleText = ctx.resources.getString(R.string.getting_started_fourth_page_title)
        createPageTitleTextView()
        createTitleTextView()
        createInfoTextView()
        createLearnMoreBtn()
    }


    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView?.id = R.id.main_text
        infoTextView?.gravity = Gravity.CENTER
        infoTextView?.text = context.resources.getString(R.string.getting_started_fourth_text)
        infoTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextView?.maxLines = 4
        addView(infoTextView)
    }


    private fun createLearnMoreBtn() {
        learnMoreButton = TextView(context)
        learnMoreButton?.id = R.id.learn_more_button
        learnMoreButton?.gravity = Gravity.CENTER
        learnMoreButton?.text = context.resources.getString(R.string.learn_more_button)
        learnMoreButton?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(learnMoreButton)
    }


    private fun createPageTitleTextView() {
        pageTitleTextView = TextView(context)
        pageTitleTextView?.id = R.id.page_title
        pageTitleTextView?.gravity = Gravity.CENTER
        pageTitleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(pageTitleTextView!!, R.style.GettingStartedTitleSemiBold)
        pageTitleTextView?.text = pageTitleText
        addView(pageTitleTextView)
    }


    private fun createTitleTextLayout(w: Int) {
        // A Bidi base level of 0 means the title runs left-to-right, which picks ALIGN_NORMAL; any
        // other level picks ALIGN_OPPOSITE. With DIRECTION_DEFAULT_LEFT_TO_RIGHT, a title with no
        // strong-direction characters counts as left-to-right.
        val dir = if (Bidi(pageTitleText, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseLevel == 0) Layout.Alignment.ALIGN_NORMAL else Layout.Alignment.ALIGN_OPPOSITE
        // Uses the title view's paint, which already carries the applied text appearance, so the
        // wrapped line heights match what the view draws. A spacing multiplier of 1f, an extra of
        // 0f and includePad false keep the height to the plain line heights.
        pageTitleTextLayout = StaticLayout(pageTitleText, 0, pageTitleText.length, pageTitleTextView?.paint, w, dir, 1f, 0f, false)
    }


    private fun createTitleTextView() {
        titleTextView = TextView(context)
        titleTextView?.id = R.id.title_text
        titleTextView?.gravity = Gravity.CENTER
        titleTextView?.typeface = Typeface.DEFAULT_BOLD
        TextViewCompat.setTextAppearance(titleTextView!!, R.style.GettingStartedSubtitleSemiBold)
        titleTextView?.text = context.resources.getString(R.string.getting_started_fourth_title)
        addView(titleTextView)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Runs before layout so that onLayout sees the title wrapped at the width being measured.
        createTitleTextLayout(MeasureSpec.getSize(widthMeasureSpec))
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }


    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w: Int = r - l
        val h: Int = b - t
        // The same orientation rule as the other pages: landscape is w/2 minus 160.dpToPx(),
        // portrait is w/2 plus 50.dpToPx().
        topMargin = if (w > h) w / 2 - 160.dpToPx() else w / 2 + 50.dpToPx()
        // A title layout 120 px tall gives a band of 120 plus 15.dpToPx(). A missing layout, or a
        // height below 1, falls back to 50.dpToPx().
        val titleHeight = if ((pageTitleTextLayout?.height ?: 0) >= 1) (pageTitleTextLayout?.height ?: 0) + 15.dpToPx() else 50.dpToPx()
        pageTitleTextView?.layout(0, topMargin, w, topMargin + titleHeight)
        titleTextView?.layout(0, topMargin + titleHeight, w, topMargin + titleHeight + 50.dpToPx())
        // The info band is 140.dpToPx() tall, but the button band starts 100.dpToPx() below the
        // info top, so the button overlaps the info band's lower part.
        infoTextView?.layout(0, topMargin + titleHeight + 50.dpToPx(), w, topMargin + titleHeight + 50.dpToPx() + 140.dpToPx())
        learnMoreButton?.layout(0, topMargin + titleHeight + 50.dpToPx() + 100.dpToPx(), w, topMargin + titleHeight + 50.dpToPx() * 2 + 100.dpToPx())
    }

}
