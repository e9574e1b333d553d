/*
 * Builds a subscription registration screen that stacks a title, a description, a two-column grid
 * of text items, a continue button, a skip button and a legal text block with two tappable link
 * phrases. The init block creates every child view once, and the later overrides read those views,
 * so the creation order matters. Layout runs in two passes: setMeasure sizes the grid and the
 * legal text to the view width less 84dp. setFrames then places them in rectangles with 42dp side
 * insets, so both passes must agree on that margin. Tapping a link phrase is reported to the
 * delegate's onLinkTextClick.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Rect
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.adapter2.TextSectionAdapter
import com.zalrebex.zangi.core.giphy.Frame
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat
import com.zalrebex.zangi.socios.components.TextItem2
import com.zalrebex.zangi.socios.layouts.SCBaseRegistrationView

class SCRegistrationSubscriptionScreen(context: Context) : SCBaseRegistrationView(context) {

    /**
     * Assigned in the init block, so these must not be read before init finishes.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var textView: TextView

    private lateinit var adapter: TextSectionAdapter

    /**
     * Continue and skip buttons are created before the legal text, whose placement depends on the
     * skip button's frame.
     */
    init {
        isRegistrationPage = true

        createTitleLabel()
        createTitleDescriptionLabel()
        createRecyclerView()

        createContinueButton()
        createSkipButton()

        createTextView()

        contentView.bringToFront()
    }

    private fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        // Two columns; each item from setDataSource fills one cell.
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        adapter = TextSectionAdapter(context)
        recyclerView.adapter = adapter

        recyclerView.setPadding(0, 0, 0, 0)

        innerView.addView(recyclerView)
    }

    override fun setMeasure() {
        super.setMeasure()
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(width - 84.dpToPx(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        recyclerView.measure(
            View.MeasureSpec.makeMeasureSpec(width - 84.dpToPx(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(120.dpToPx(), View.MeasureSpec.AT_MOST)
        )
    }

    override fun setFrames(z: Boolean) {
        super.setFrames(z)
        // The Rect's own fields shadow the view's left/top/right/bottom inside apply, so layout
        // receives the computed rectangle.
        getTextView().apply {
            textView.layout(left, top, right, bottom)
        }

        getRecyclerViewRect().apply {
            recyclerView.layout(left, top, right, bottom)
        }
    }

    private fun getRecyclerViewRect(): Rect {
        return Rect().apply {
            // The grid starts at a fixed 30dp from the top and ends 8dp above the continue
            // button's y.
            left = 42.dpToPx()
            top = 30.dpToPx()
            right = width - 42.dpToPx()
            bottom = continueButton.frame.y.toInt() - 8.dpToPx()
        }
    }

    private fun createTextView() {
        textView = TextView(context)
        val text = context.getString(R.string.sc_by_processing_with_text)
        textView.setSingleLine(false)
        textView.setPadding(
            textView.paddingLeft,
            textView.paddingTop, textView.paddingRight, textView.paddingBottom
        )
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14F)
        textView.typeface = ResourcesCompat.getFont(
            context,
            R.font.sc_muli_regular
        )
        textView.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.sc_graycolor
            )
        )
        val spannable = SpannableString(context.getString(R.string.sc_by_processing_with_text))

        val termsSpans = object : ClickableSpan() {
            override fun onClick(widget: View) {
                delegate?.get()?.onLinkTextClick("https://app.example/terms-and-conditions/")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = textView.currentTextColor
            }
        }

        val privacySpans = object : ClickableSpan() {
            override fun onClick(widget: View) {
                delegate?.get()?.onLinkTextClick("https://app.example/privacy-policy/")
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = textView.currentTextColor
            }
        }

        val terms = context.getString(R.string.sc_terms_and_conditions_link_text)
        setLinkText(spannable, text, terms, termsSpans)

        val privacy = context.getString(R.string.sc_privacy_and_policy_link_text)
        setLinkText(spannable, text, privacy, privacySpans)

        textView.text = spannable
        // Without a movement method the ClickableSpans would draw but never receive taps.
        textView.movementMethod = LinkMovementMethod.getInstance()

        innerView.addView(textView)
    }

    private fun setLinkText(
        spannable: SpannableString,
        fullText: String,
        linkText: String,
        span: ClickableSpan
    ) {
        // Case-sensitive search that marks only the first occurrence, with an exclusive end. For
        // "By continuing you accept Terms" and "Terms", indexStart is 25 and the span covers 25 up
        // to 30. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
        val indexStart = fullText.indexOf(linkText, 0, false)
        spannable.setSpan(span, indexStart, indexStart + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    override fun getSkipButtonFrame(): Frame {
        return Frame.create().apply {
            size.width = 250f.dpToPxFloat()
            size.height = 30f.dpToPxFloat()

            // Sits 16dp under the continue button, sized 250 by 30dp.
            origin.y = continueButton.frame.bottom + 16.dpToPx()
            origin.x = (frame.size.width - width) / 2
        }
    }

    override fun createContinueButton() {
        super.createContinueButton()
        continueButton.text = "0.99 GBP / month"
    }

    override fun createSkipButton() {
        super.createSkipButton()
        skipButton.text = context.getString(R.string.sc_i_have_a_subscription_text)
        skipButton.textColor = ContextCompat.getColor(
            context,
            R.color.sc_text_black_color
        )
    }

    override fun createTitleDescriptionLabel() {
        super.createTitleDescriptionLabel()
        titleDescriptionLabel.text =
            context.getString(R.string.sc_socios_member_club_allows_you_text)
    }

    override fun createTitleLabel() {
        super.createTitleLabel()
        titleLabel.text = resources.getString(R.string.sc_subscription_text)
    }

    override fun getTitleLabelFrame(): Frame {
        // Shifts the base title position 55dp higher.
        return super.getTitleLabelFrame().apply {
            origin.y -= 55f.dpToPxFloat()
        }
    }

    override fun getContinueButtonFrame(): Frame {
        return Frame().apply {
            getContinueButtonY()
            size.width = continueButtonWidth
            size.height = continueButtonHeight
            // Vertical placement is tied to half the content view's height minus 126dp, and the
            // button is centered horizontally.
            origin.y = contentView.frame.size.height / 2 - 126.dpToPx()
            origin.x = (frame.size.width - continueButtonWidth) / 2
        }
    }

    override fun getContentViewFrame(keyboard: Boolean): Frame {
        return Frame().apply {
            size.width = frame.width.toFloat()

            titleDescriptionLabel.sizeToFit()
            size.height = frame.height.toFloat()

            // A taller screen gets a lower resting position for the content.
            val y = if (screenRealHeight >= 540) 240.0f.dpToPxFloat() else 190.0f.dpToPxFloat()
            val num2 = scrollingDeltaY + y
            // Clamps the scrolled offset between minY and the resting y. With y at 600px and
            // scrollingDeltaY at -150, origin.y becomes 450 unless minY is larger. A positive
            // delta is capped back to 600.
            origin.y = when {
                num2 <= minY -> minY
                num2 >= y -> y
                else -> num2
            }
        }
    }

    fun setDataSource(dataSource: List<TextItem2>) {
        // Replaces the whole list and rebinds every cell.
        adapter.items = dataSource
        adapter.notifyDataSetChanged()
    }

    private fun getTextView(): Rect {
        return Rect().apply {
            left = 42.dpToPx()
            // Placed 16dp below the skip button, so this depends on the skip button's frame
            // already being set.
            top = (skipButton.frame.bottom + 16.dpToPx()).toInt()
            right = width - 42.dpToPx()
            // The height comes from the TextView's measured height, set in setMeasure.
            bottom = top + textView.measuredHeight
        }
    }
}
