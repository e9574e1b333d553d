/*
 * Builds a full-size frame that hosts a RecyclerView of GIF items and, on demand, a centered
 * empty-state block with a title and a description. While attached to a window it listens for the
 * sticker-item-params notification and sets the list's bottom padding from the delegate. Detaching
 * drops the view's notification registrations. The empty-state block is created lazily by
 * getNoGifLayout and added on top of the list.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.utils.AppUtils

class ChatSmileViewBottomAdapterGifItem(context: Context) : FrameLayout(context) {

    /**
     * Set and added as the first child in init; the padding observer updates its bottom padding.
     */
    var recyclerView: RecyclerView? = null
    /**
     * Stays null until getNoGifLayout first runs; createNoGifLayout then fills it and adds it over
     * the list.
     */
    var _noGifLayout: LinearLayout? = null

    /**
     * Supplies the bottom padding for the list; while it is null the observer applies 0.
     */
    var delegate: Delegate? = null

    init {

        val sizeDpNotificationOn = ViewGroup.LayoutParams.MATCH_PARENT
        val WRAP_CONTENT = ViewGroup.LayoutParams.MATCH_PARENT
        // Both values are MATCH_PARENT, so the frame fills its parent in width and height; the
        // same params object is then given to the RecyclerView.
        val layoutParams = ViewGroup.LayoutParams(sizeDpNotificationOn, WRAP_CONTENT)
        setLayoutParams(layoutParams)
        // Layout direction is forced to left-to-right on API 17 and later, where the setter
        // exists, so the list is not mirrored in right-to-left locales.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setNestedScrollingEnabled(true)
        }

        recyclerView = RecyclerView(context);
        recyclerView?.setLayoutParams(layoutParams)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            recyclerView?.setLayoutDirection(View.LAYOUT_DIRECTION_LTR)
        }
        recyclerView?.setVisibility(View.VISIBLE)
        addView(recyclerView)
    }


    /**
     * Called from onAttachedToWindow and undone in onDetachedFromWindow, so the padding callback
     * is registered only while the view is attached.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationId.STICKER_ITEM_PARAMS_CHANGED
        ) {
            // Example: a delegate returning 120 gives the list 120 px of bottom padding; with no
            // delegate the padding becomes 0.
            recyclerView?.setPadding(0, 0, 0, delegate?.getBottomPadding() ?: 0)
        }
    }

    /**
     * Builds a vertical, centered block of two TextViews and adds it as the last child, so it
     * draws above the RecyclerView.
     */
    private fun createNoGifLayout() {
        _noGifLayout = LinearLayout(getContext())
        val layoutParams =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        _noGifLayout!!.setLayoutParams(layoutParams)
        _noGifLayout!!.setOrientation(LinearLayout.VERTICAL)
        _noGifLayout!!.setGravity(Gravity.CENTER)

        val noGifMainTitle = TextView(getContext())
        noGifMainTitle.setGravity(Gravity.CENTER)
        noGifMainTitle.setText(resources.getString(R.string.no_gifs_title))
        noGifMainTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        // The theme-aware getColor exists only from API 23; older versions use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            noGifMainTitle.setTextColor(
                resources.getColor(
                    R.color.recent_stick_text_color,
                    getContext().getTheme()
                )
            )
        } else {
            noGifMainTitle.setTextColor(resources.getColor(R.color.recent_stick_text_color))
        }
        val layoutParams2 =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Puts 10 dp, converted to pixels, below the title to separate it from the description.
        layoutParams2.bottomMargin = AppUtils.scaleDpToPx(10)
        noGifMainTitle.setLayoutParams(layoutParams2)

        _noGifLayout!!.addView(noGifMainTitle)

        val noGifDesciption = TextView(getContext())
        noGifDesciption.setGravity(Gravity.CENTER)
        noGifDesciption.setText(resources.getString(R.string.no_gifs_desc))
        noGifDesciption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            noGifDesciption.setTextColor(
                resources.getColor(
                    R.color.recent_stick_text_color,
                    getContext().getTheme()
                )
            )
        } else {
            noGifDesciption.setTextColor(resources.getColor(R.color.recent_stick_text_color))
        }

        val layoutParams3 =
            RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams3.addRule(RelativeLayout.CENTER_IN_PARENT)
        noGifDesciption.setLayoutParams(layoutParams3)
        _noGifLayout!!.addView(noGifDesciption)

        addView(_noGifLayout)
    }

    /**
     * Creates the empty-state block on the first call and returns the same instance afterwards, so
     * it is added to the frame only once.
     */
    fun getNoGifLayout(): LinearLayout {
        if (_noGifLayout == null) {
            createNoGifLayout()
        }
        return _noGifLayout!!
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops this view's notification registrations, so the padding callback does not keep
        // firing after the view leaves the window.
        NotificationCenter.removeObserverFromAll(this)
    }

    /**
     * Implemented by the owner to report the list's bottom padding in pixels.
     */
    interface Delegate {
        fun getBottomPadding(): Int
    }
}
