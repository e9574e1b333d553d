/*
 * Lays out one benefit row by hand: an optional icon in a padded, backed ImageView and a
 * multi-line TextView beside it, mirrored for right-to-left layouts. configure hides the icon when
 * given id 0, sets the text and requests a new pass. onMeasure sizes the children and takes the
 * row's own size straight from the parent's specs. onLayout then places the icon first and fits
 * the text against the icon's new edges.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseScreen
import java.text.Bidi

class ZMemberBenefitsViewItem(context: Context) : FrameLayout(context) {
    /**
     * Screen width from the configuration service; getImageViewRect uses it, not this view's
     * width, to place the icon on the right in RTL.
     */
    val dpWidth: Float = BaseScreen.getConfigurationService().getScreenWidth().toFloat()

    val dpHeight: Float = BaseScreen.getConfigurationService().getNavigationBarHeight().toFloat()

    lateinit var imageView: ImageView
    lateinit var textView: TextView

    private var imageViewWidth = dpToPx(70)
    private var imageViewHeight = dpToPx(70)
    private var textViewWidth = dpToPx(300)
    private var textViewHeight = dpToPx(80)

    init {
        this.createImageView()
        this.createTextView()
    }

    private fun createImageView() {
        imageView = ImageView(context)
        imageView.setPadding(
                imageView.paddingLeft + dpToPx(10),
                imageView.paddingTop + dpToPx(10),
                imageView.paddingRight + dpToPx(10),
                imageView.paddingBottom + dpToPx(10))
        imageView.setBackgroundResource(R.drawable.sc_dark_green_back)
        addView(imageView)
    }

    private fun createTextView() {
        textView = TextView(context)

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        textView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        textView.setTextColor(ContextCompat.getColor(context, R.color.sc_text_black_color))
        textView.isSingleLine = false
        textView.setEms(15)

        addView(textView)
    }

    private fun getImageViewRect(): Rect {
        val rect = Rect()

        if (LayoutDirectionManager.isRtl()) {
            // The right edge sits 34dp + 16dp in from the screen edge: with density 1 and a screen
            // width of 360, left = 360 - 34 - 16 - 70 = 240 and right = 310.
            rect.left = (dpWidth - dpToPx(34)).toInt() - dpToPx(16) - imageViewWidth
            rect.right = rect.left + imageViewWidth
        } else {
            rect.left = dpToPx(34)
            rect.right = rect.left + imageViewWidth
        }

        // Vertically centred on this view's current height, so this must run during or after
        // layout.
        rect.top = (this.height - imageViewHeight) / 2
        rect.bottom = rect.top + imageViewHeight

        return rect
    }

    private fun getTextViewRect(): Rect {
        val rect = Rect()
        val lines: Int = this.textView.lineCount
        // Replaces the height set in onMeasure with line height times the TextView's current line
        // count.
        this.textViewHeight = this.textView.lineHeight * lines

        if (imageView.visibility == VISIBLE) {
            if (LayoutDirectionManager.isRtl()) {
                rect.left =  dpToPx(16)
            } else {
                rect.left = dpToPx(16) + imageView.right
            }
            rect.top = (this.height - this.textViewHeight) / 2
        } else {
            // Without the icon, the text starts where the icon would have been and is pinned 5dp
            // from the top instead of centred.
            rect.left = dpToPx(34)
            rect.top = dpToPx(5)
        }

        if (LayoutDirectionManager.isRtl()) {
            if (imageView.visibility != VISIBLE) {
                rect.right =  this.width
            } else {
                rect.right = imageView.left - dpToPx(16)
            }
        } else {
            rect.right = this.width
        }

        rect.bottom = rect.top + this.textViewHeight + dpToPx(1)

        return rect
    }

    private fun resolveDefaultSize(spec: Int): Int {
        var result: Int
        val specMode = MeasureSpec.getMode(spec)
        when (specMode) {
            MeasureSpec.UNSPECIFIED -> result = MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> result = MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> result = MeasureSpec.getSize(spec)
            else -> {
                result = MeasureSpec.getSize(spec)
            }
        }
        return result
    }

    private fun createLayout(measureWidth: Int, view: TextView?): StaticLayout {
        val staticLayout: StaticLayout
        val text = view?.text.toString()
        // Base level 0 means the paragraph direction is left to right; text with no strong
        // direction characters also defaults to it.
        val bi = Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        val direction: Int = bi.baseLevel

        // Left-to-right text sets the TextView's gravity as a side effect, END in an RTL app and
        // START otherwise; right-to-left text leaves gravity unchanged and is laid out with the
        // opposite alignment.
        if (direction == 0) {
            if (LayoutDirectionManager.isRtl()) {
                view?.gravity = Gravity.END
            } else {
                view?.gravity = Gravity.START
            }
            staticLayout = StaticLayout(view?.text, 0, view?.text?.length ?: 0, view!!.paint, measureWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
        } else {
            staticLayout = StaticLayout(view?.text, 0, view?.text?.length ?: 0, view!!.paint, measureWidth, Layout.Alignment.ALIGN_OPPOSITE, 1f, 0f, false)
        }
        return staticLayout
    }

    fun configure(iconId: Int, text: String) {

        // An icon id of 0 hides the icon, which also switches getTextViewRect to its no-icon
        // placement.
        if (iconId == 0) {
            imageView.visibility = GONE
        } else {
            imageView.visibility = VISIBLE
            imageView.setImageDrawable(ContextCompat.getDrawable(context, iconId))
        }
        textView.text = text

        this.requestLayout()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The icon is laid out before the text because getTextViewRect reads the icon's new left
        // and right edges.
        var rect = getImageViewRect()
        imageView.layout(rect.left, rect.top, rect.right, rect.bottom)

        rect = getTextViewRect()
        textView.layout(rect.left, rect.top, rect.right, rect.bottom)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The row takes the spec sizes whatever their mode, since resolveDefaultSize returns the
        // size for every mode.
        val widthResolvedSize = this.resolveDefaultSize(widthMeasureSpec)
        val heightResolvedSize = this.resolveDefaultSize(heightMeasureSpec)

        imageView.measure(imageViewWidth, imageViewHeight)

        // text view
        this.textViewHeight = createLayout(textViewWidth, textView).height
        // textViewHeight was just set from a layout wrapped at the fixed 300dp width, which can
        // differ from the width onLayout later gives the TextView.
        textView.measure(textViewWidth, textViewHeight)

        setMeasuredDimension(widthResolvedSize, heightResolvedSize)
    }

}
