/*
 * Draws one row of the room settings list as a custom ViewGroup: a title on one side, a one-line
 * description on the other, an optional looping loading animation beside the description, and a
 * one-pixel divider along the bottom. configureItem fills the row from a GroupCommandItem and
 * starts or stops the animation. onMeasure sizes the children and fixes the row height, and
 * onLayout then places them, mirrored when the layout direction was right-to-left at construction.
 * Taps are passed to the delegate given to the constructor.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.hidden
import com.zalrebex.zangi.utils.MediaSender

/**
 * The row implements the same click interface it receives, so its own click listener calls
 * onItemClicked on itself, and that call passes the row on to the delegate.
 */
class RoomSettingsAdapterItem(context: Context, private val delegate: RoomSettingsItemClickDelegate) : ViewGroup(context), RoomSettingsItemClickDelegate {

    private val textView = TextView(context)
    private val descTextView = TextView(context)
    private val dividerView = View(context)
    /**
     * Adapter position of the item last bound by configureItem; it stays zero until the first
     * bind.
     */
    var position = 0
    /**
     * Row height reported by onMeasure whatever height spec the parent passes.
     */
    private val itemHeight = dpToPx(52)
    /**
     * Read once at construction, so an existing row does not follow a later change of layout
     * direction.
     */
    private var isRtl = LayoutDirectionManager.isRtl()
    /**
     * Set only by configureItem; reading it before the first bind throws.
     */
    lateinit var source: GroupCommandItem
    private val progressBarWidth = dpToPx(30)
    private val progressBarLeftMargin = dpToPx(10)
    /**
     * Stays null until a highlighted item is bound. Measure, layout and unbinding check this field
     * rather than the property, so they never create the animation view themselves.
     */
    private var _progressBar: LottieAnimationView? = null
    private val progressBar: LottieAnimationView
        get() {
            if (_progressBar == null) {
                _progressBar = LottieAnimationView(context).also {
                    it.setAnimation("blue_loading_animation.json")
                    addView(it)
                }
            }

            return _progressBar!!
        }

    init {
        createTv(context)
        createDesc(context)
        createDivider(context)

        setOnClickListener {
            onItemClicked(this)
        }

        // Resolves the theme's selectable background so the row shows the standard press feedback;
        // the final true follows attribute references until a resource id is reached.
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    private fun createDesc(context: Context) {
        descTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_property_text_size))
        descTextView.setTextColor(ContextCompat.getColor(context, R.color.additional_text_color_in_settings_page))
        // Both text views are limited to one line and end in an ellipsis when their text is too
        // wide.
        descTextView.maxLines = 1
        descTextView.isSingleLine = true
        descTextView.ellipsize = TextUtils.TruncateAt.END
        addView(descTextView)
    }

    private fun createDivider(context: Context) {
        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.contact_info_divider_color))
        addView(dividerView)
    }

    private fun createTv(context: Context) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.contact_info_functional_button_text_size))
        textView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page))
        textView.maxLines = 1
        textView.isSingleLine = true
        textView.ellipsize = TextUtils.TruncateAt.END
        addView(textView)
    }

    /**
     * A highlighted item starts a looping animation, creating the view if needed. A
     * non-highlighted item stops and hides the animation only if it was already created, so rows
     * that were never highlighted carry no animation view.
     */
    fun configureItem(position: Int, item: GroupCommandItem) {
        this.position = position
        this.source = item
        textView.text = item.text
        descTextView.text = item.description
        if (item.isHighlighted) {
            progressBar.hidden(false)
            progressBar.loop(true)
            progressBar.playAnimation()
        } else if (_progressBar != null) {
            progressBar.hidden(true)
            progressBar.loop(false)
            progressBar.cancelAnimation()
        }

        // A disabled row still consumes touches but performs no click, so the delegate receives
        // nothing for it.
        isEnabled = item.isEnabled
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Every child is centred vertically from its measured height, for example (156 - 60) / 2 =
        // 48 for a 60px text in a 156px row.
        val textTop = (measuredHeight - textView.measuredHeight) / 2
        if (isRtl) {
            // Right-to-left order: the description sits at the left edge, the animation follows
            // after a 10dp gap, and the title is aligned to the right edge.
            var descTextTop = (measuredHeight - descTextView.measuredHeight) / 2
            descTextView.layout(
                0,
                descTextTop,
                descTextView.measuredWidth,
                descTextTop + descTextView.measuredHeight
            )
            if (_progressBar != null) {
                val progressBarTop = (measuredHeight - progressBar.measuredHeight) / 2
                val progressBarLeft = descTextView.measuredWidth + progressBarLeftMargin
                progressBar.layout(
                    progressBarLeft,
                    progressBarTop,
                    progressBarLeft + progressBar.measuredWidth,
                    progressBarTop + progressBar.measuredHeight
                )
                // the text below is aligned to the progress bar when it is shown
                descTextTop = progressBarTop
            }
            val left = measuredWidth - textView.measuredWidth
            textView.layout(left, descTextTop, left + textView.measuredWidth, descTextTop + textView.measuredHeight)
        } else {
            textView.layout(0, textTop, textView.measuredWidth, textTop + textView.measuredHeight)
            if (_progressBar != null) {
                val progressBarTop = (measuredHeight - progressBar.measuredHeight) / 2
                // Leaves a 10dp gap on each side of the animation. For example, with width 1000,
                // description 200, animation 90 and margin 30, the left edge is 1000 - 200 - 90 -
                // 60 = 650. The animation then spans 650 to 740, and the description starts at
                // 800.
                val progressBarLeft = (measuredWidth - descTextView.measuredWidth - progressBar.measuredWidth - progressBarLeftMargin * 2)
                progressBar.layout(
                    progressBarLeft,
                    progressBarTop,
                    progressBarLeft + progressBar.measuredWidth,
                    progressBarTop + progressBar.measuredHeight
                )
            }
            val descTextTop = (measuredHeight - descTextView.measuredHeight) / 2
            var left = (measuredWidth - descTextView.measuredWidth)
            // If the right-aligned description would start inside the title, it is moved to 10dp
            // past the title's end, and it can then run past the row's right edge. For example,
            // with width 600, description 300 and title 400, the start of 300 becomes 400 plus
            // 10dp.
            if (left < textView.measuredWidth) {
                left = textView.measuredWidth + dpToPx(10)
            }

            descTextView.layout(
                left,
                descTextTop,
                left + descTextView.measuredWidth,
                descTextTop + descTextView.measuredHeight
            )
        }
        // The divider is pinned to the bottom edge and spans the width it was measured with.
        val dividerTop = measuredHeight - dividerView.measuredHeight
        dividerView.layout(0, dividerTop, dividerView.measuredWidth, dividerTop + dividerView.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST)
        // Both text heights are set exactly to the height MediaSender reports for their text plus
        // 5dp.
        val textHeightSpec = MeasureSpec.makeMeasureSpec(MediaSender.getTextHeight(textView.text.toString(), textView.paint) + dpToPx(5), MeasureSpec.EXACTLY)
        textView.measure(textWidthSpec, textHeightSpec)

        // The description's width limit subtracts the title's text width, measured with the
        // title's paint, plus 2dp.
        val descTextWidth = MediaSender.getTextWidth(textView.text.toString(), textView.paint)
        val descTextWidthSpec = MeasureSpec.makeMeasureSpec(widthMeasureSpec - descTextWidth - dpToPx(2), MeasureSpec.AT_MOST)
        val descTextHeightSpec = MeasureSpec.makeMeasureSpec(MediaSender.getTextHeight(descTextView.text.toString(), descTextView.paint) + dpToPx(5), MeasureSpec.EXACTLY)
        descTextView.measure(descTextWidthSpec, descTextHeightSpec)

        // The animation is measured as a 30dp square, and only if it has been created.
        if (_progressBar != null) {
            val progressBarWidthSpec = MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY)
            val progressBarHeightSpec = MeasureSpec.makeMeasureSpec(progressBarWidth, MeasureSpec.EXACTLY)
            progressBar.measure(progressBarWidthSpec, progressBarHeightSpec)
        }

        // The divider is always exactly one pixel high.
        val dividerHeightSpec = MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY)
        dividerView.measure(widthMeasureSpec, dividerHeightSpec)

        // The height is always itemHeight, so the height spec from the parent is ignored.
        setMeasuredDimension(widthMeasureSpec, itemHeight)
    }


    override fun onItemClicked(item: RoomSettingsAdapterItem) {
        delegate.onItemClicked(item)
    }
}
