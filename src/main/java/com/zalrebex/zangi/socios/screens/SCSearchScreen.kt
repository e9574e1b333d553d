/*
 * Builds a two-layer search screen with child views placed by hand. An advanced-search panel fills
 * the whole view and carries an underlined caption at its top. A general-search panel sits 45dp
 * lower and is drawn above it, holding a centred transparent view and a short brown bar. Taps on
 * the screen or on either panel go to the registration delegate as background clicks. Setting
 * isKeypadOpened triggers a new layout pass, and in that pass the advanced panel is measured
 * taller.
 */
package com.zalrebex.zangi.socios.screens

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.socios.layouts.RegistrationDelegate
import java.lang.ref.WeakReference

class SCSearchScreen(context: Context) : FrameLayout(context) {

    /**
     * Weakly held, so the delegate can be collected; once get() returns null, clicks do nothing.
     */
    var registrationDelegate: WeakReference<RegistrationDelegate>? = null
    var advacesSearchUi: SCAdvancesSearchScreen? = null
    var advacesSearchText: TextView? = null
    var generalSearchUi: ScGeneralSearchScreen? = null
    var view1: View? = null
    var result: TextView? = null
    var goldLine: View? = null

    /**
     * Each assignment calls requestLayout, even when the value is unchanged, so onMeasure reruns
     * with the new flag.
     */
    var isKeypadOpened: Boolean = false
    set(value) {
        field = value
        requestLayout()
    }

    /**
     * Order matters: the caption joins advacesSearchUi, and view1 and goldLine join
     * generalSearchUi, so each parent must exist first or the ?. calls skip the addView. Adding
     * the advanced panel first puts the general panel on top in drawing order.
     */
    init {
        createAdvancesSearchUi()
        createAdvacesSerchText()
        createGeneralSearchUi()
        createView1()
        creategoldLine()
        setOnClickListener {
            registrationDelegate?.get()?.onBackgroundClick()
        }

        advacesSearchUi?.setOnClickListener {
            registrationDelegate?.get()?.onBackgroundClick()
        }

        generalSearchUi?.setOnClickListener {
            registrationDelegate?.get()?.onBackgroundClick()
        }
    }

    fun createAdvacesSerchText() {
        advacesSearchText = TextView(getContext())
        advacesSearchText?.text = getContext()?.resources?.getString(R.string.sc_advanced_search)
        // ORs the underline bit into the existing paint flags, so flags already set stay in place;
        // the !! holds because the view was just created.
        advacesSearchText?.setPaintFlags(advacesSearchText?.getPaintFlags()?.or(Paint.UNDERLINE_TEXT_FLAG)!!);
        advacesSearchText?.textSize = 16f
        advacesSearchText?.setTextColor(ContextCompat.getColor(getContext(), R.color.sc_light_bg_color))
        advacesSearchText?.typeface = ResourcesCompat.getFont(getContext(), R.font.sc_muli_bold_roman)
        advacesSearchUi?.addView(advacesSearchText)
    }

    fun createAdvancesSearchUi() {
        advacesSearchUi = SCAdvancesSearchScreen(getContext())
        advacesSearchUi?.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sc_item_color_green))
        addView(advacesSearchUi)
    }

    fun createGeneralSearchUi() {
        generalSearchUi = ScGeneralSearchScreen(getContext())
        generalSearchUi?.background = ContextCompat.getDrawable(getContext(), R.drawable.shadow_top)
        addView(generalSearchUi)
    }

    fun createView1() {
        view1 = View(getContext())
        view1?.setBackgroundColor(Color.TRANSPARENT)
        generalSearchUi?.addView(view1)
    }

    fun creategoldLine() {
        goldLine = View(getContext())
        goldLine?.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.sc_brown_color))
        generalSearchUi?.addView(goldLine)
    }

    /**
     * Child positions are in the parent's coordinates, so view1 and goldLine are placed relative
     * to generalSearchUi, not this screen.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left
        advacesSearchUi?.layout(0, 0, width, height)
        advacesSearchText?.layout(16.dpToPx(), 10.dpToPx(),
                width, 10.dpToPx() + 25.dpToPx())

        generalSearchUi?.layout(0, 45.dpToPx(), width, height)
        // Centres a 100dp-wide box horizontally; with width 360px at density 1, left is
        // (360-100)/2 = 130 and right is 230.
        view1?.layout((width - 100.dpToPx()) / 2, 0.dpToPx(),
                (width - 100.dpToPx()) / 2 + 100.dpToPx(), 34.dpToPx() + 40.dpToPx())
        // The 50dp bar is centred the same way, at 155..205 for width 360px at density 1, and runs
        // from 34dp to 38dp below the top of generalSearchUi.
        goldLine?.layout((width - 50.dpToPx()) / 2, 34.dpToPx(),
                (width - 50.dpToPx()) / 2 + 50.dpToPx(), 34.dpToPx() + 4.dpToPx())

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // With the keypad open, the advanced panel's measured height is 140dp more than the height
        // this screen was offered.
        if (isKeypadOpened) {
            advacesSearchUi?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height + 140.dpToPx(), MeasureSpec.EXACTLY))
        }
        else {
            advacesSearchUi?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }

        advacesSearchText?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(25.dpToPx(), MeasureSpec.EXACTLY))
        generalSearchUi?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - 50.dpToPx(), MeasureSpec.EXACTLY))
        view1?.measure(MeasureSpec.makeMeasureSpec(100.dpToPx(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(50.dpToPx(), MeasureSpec.EXACTLY))

        goldLine?.measure(MeasureSpec.makeMeasureSpec(50.dpToPx(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(4.dpToPx(), MeasureSpec.EXACTLY))
        // Takes the offered sizes whatever the spec mode, so this view never wraps its content.
        setMeasuredDimension(width, height)
    }

    /**
     * Delegates to the advanced panel; this screen keeps no selection state of its own.
     */
    fun selectConcierge(){
        advacesSearchUi?.selectConcierge()
    }

}
