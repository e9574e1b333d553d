/*
 * Builds a horizontal bar one action bar high. It holds a close area, a bold selection-count label
 * and a right-aligned row of image buttons taken from the map, where each key is a button tag and
 * each value a drawable resource. Every click goes to the delegate's buttonsClick: the close area
 * reports 0 and each button reports its key. The map-built buttons are kept in buttonsList so
 * callers can later find, show or hide them by tag. init stores the map and then calls
 * createExtendedBar, so all child views exist once the constructor returns.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx

class ExtendedBar(context: Context, map: LinkedHashMap<Int, Int>) : LinearLayout(context) {

    var linearLayout: LinearLayout? = null
    var delegate: ButtonsClickListener? = null
    var closeButton: ImageView? = null
    var countOfSelectionTextView: TextView? = null

    /**
     * Assigned in init before createExtendedBar runs, which reads it with !!.
     */
    var map: LinkedHashMap<Int, Int>? = null
    /**
     * Holds only the map-built buttons; the close image is not in it, so tag lookups never find
     * it.
     */
    var buttonsList = ArrayList<ImageView>()

    /**
     * The setter only updates the label and never stores the value, so reading count returns its
     * initial empty string.
     */
    var count: String = ""
        set(value) {
            countOfSelectionTextView!!.text = value
        }

    init {
        // Height follows the theme's action bar size, or 0 when the theme defines none.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarSize())
        setPadding(0, 0, 2.dpToPx(), 0)
        this.orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(ContextCompat.getColor(MainApplication.getMainContext(), R.color.background_color))
        // Children may draw outside their own bounds instead of being clipped.
        clipChildren = false
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        this.map = map
        createExtendedBar()
    }

    // Falls back to 0 when the theme defines no action bar size.
    private fun actionBarSize(): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            // Converts the resolved dimension to pixels; for example 56dp at density 3.0 gives 168
            // px.
            TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
        } else {
            0
        }
    }

    fun createExtendedBar() {
        val relativeLayout = RelativeLayout(context)
        relativeLayout.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        relativeLayout.tag = 2
        relativeLayout.setPadding(context.resources.getDimensionPixelOffset(R.dimen.extend_bar_close_relative_padding), 0, 0, 0)
        // The whole padded container takes the click, and it always reports 0 no matter what its
        // tag is.
        relativeLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (delegate != null) {
                    delegate!!.buttonsClick(0)
                }
            }
        })
        val closeImageView = ImageView(context)
        closeImageView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        closeImageView.setPadding(context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
                context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
                context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
                context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding))
        closeImageView.setImageResource(R.drawable.ic_close_panel)
        closeImageView.setBackgroundResource(R.drawable.extend_bar_click_riple)
        relativeLayout.addView(closeImageView)
        addView(relativeLayout)

        countOfSelectionTextView = TextView(context)
        countOfSelectionTextView?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        countOfSelectionTextView?.isSingleLine = true
        // Shows "1" until a value is assigned to count.
        countOfSelectionTextView?.text = "1"
        countOfSelectionTextView?.setTextColor(Color.parseColor("#000000"))
        countOfSelectionTextView?.textSize = 20f
        countOfSelectionTextView?.setPadding(context.resources.getDimensionPixelOffset(R.dimen.extend_bar_count_button_padding),0, 0, 0)
        countOfSelectionTextView?.typeface = Typeface.DEFAULT_BOLD
        addView(countOfSelectionTextView)

        linearLayout = LinearLayout(context)
        // As the last child at MATCH_PARENT width, this row fills the space left after the close
        // area and label, and gravity END pushes its buttons to the right edge.
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        layoutParams.leftMargin = context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding)
        linearLayout?.layoutParams = layoutParams
        linearLayout?.gravity = Gravity.END
        linearLayout?.orientation = LinearLayout.HORIZONTAL
        // LinkedHashMap iterates in insertion order, so the first entry becomes the leftmost
        // button.
        for (index in map!!) {
            val item = createButton(index.key, index.value)
            buttonsList.add(item)
            linearLayout?.addView(item)
        }
        addView(linearLayout)
    }

    fun createButton(tag: Int, img: Int): ImageView {
        val infoImageView = ImageView(context)
        infoImageView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        infoImageView.tag = tag
        infoImageView.setPadding(context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
                context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
                context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding),
                context.resources.getDimensionPixelOffset(R.dimen.extend_bar_left_right_padding))
        infoImageView.setImageResource(img)
        infoImageView.setBackgroundResource(R.drawable.extend_bar_click_riple)
        // The captured tag is the map key, and it is what the delegate receives.
        infoImageView.setOnClickListener { if (delegate != null) delegate!!.buttonsClick(tag) }
        return infoImageView
    }

    fun hide() = run { visibility = View.GONE }

    fun show() = run { visibility = View.VISIBLE }

    /**
     * Linear scan that returns the first button whose tag equals the key, or null when none
     * matches.
     */
    fun getItemByTag(tag: Int): ImageView? {
        for (item in buttonsList) {
            if (item.tag == tag) {
                return item
            }
        }
        return null
    }

    /**
     * Toggles only the first button with a matching tag; an unknown tag changes nothing. GONE
     * removes the button from layout, so the rest close up against the right edge.
     */
    fun isShowInfoOrCopyOrReplyButton(show: Boolean, tag: Int) {
        for (i in buttonsList){
            if (i.tag == tag) {
                if (show) {
                    i.visibility = View.VISIBLE
                } else {
                    i.visibility = View.GONE
                }
                break
            }
        }
    }

    /**
     * buttonId is 0 for the close area and the map key for any other button, so a map key of 0
     * cannot be told apart from close.
     */
    interface ButtonsClickListener {
        fun buttonsClick(buttonId: Int)
    }
}
