/*
 * Builds a horizontal search bar that shows a result text on the start side and up and down arrow
 * buttons on the end side, placed with RelativeLayout rules. Clicks on the arrows are passed to a
 * weakly held SearchArrowListener. Callers switch each arrow's icon, enabled state and focusable
 * state. The SearchBy-aware methods map DATE straight to the named arrow and any other value to
 * the opposite arrow. The result text starts hidden and is shown or cleared on request.
 */
package com.zalrebex.zangi.bottomPanel

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.SearchBy
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.isHide
import com.zalrebex.zangi.isShow
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.AppUtils
import java.lang.ref.WeakReference

class BottomSearchView(context: Context) : RelativeLayout(context) {

    private val mContext: Context = context
    lateinit var searchResultInfo: TextView
    lateinit var searchArrowUp: ImageView
    lateinit var searchArrowDown: ImageView
    /**
     * The listener is held weakly, so this bar does not keep it alive. If the reference is null or
     * cleared, arrow clicks do nothing.
     */
    var delegate: WeakReference<SearchArrowListener>? = null

    init {
        this.isClickable = true
        this.isFocusable = true
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.color_white))
        this.setPadding(AppUtils.scaleDpToPx(20), 0, AppUtils.scaleDpToPx(20), 0)
        // All three children are built during construction, so the lateinit view fields are set
        // before any public method can touch them.
        createSearchResultTextView(mContext)
        createSearchArrowDownImageView(mContext)
        createSearchArrowUpImageView(mContext)
    }


    private fun createSearchArrowDownImageView(context: Context) {
        searchArrowDown = ImageView(context)
        searchArrowDown.id = R.id.search_arrow_down_blue
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
        searchArrowDown.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.get()?.arrowDownClick()
            }
        })
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.addRule(CENTER_VERTICAL)
        // On API 17 and above the END rule follows the layout direction. Older versions fall back
        // to a fixed right edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_PARENT_END)
        } else {
            params.addRule(ALIGN_PARENT_RIGHT)
        }
        searchArrowDown.layoutParams = params
        this.addView(searchArrowDown)
    }

    private fun createSearchArrowUpImageView(context: Context) {
        searchArrowUp = ImageView(context)
        searchArrowUp.id = R.id.search_arrow_up_blue
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
        // The 20dp side padding on this icon keeps it apart from the down arrow next to it.
        searchArrowUp.setPadding(AppUtils.scaleDpToPx(20), 0, AppUtils.scaleDpToPx(20), 0)
        searchArrowUp.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.get()?.arrowUpClick()
            }
        })
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.addRule(CENTER_VERTICAL)
        // The up arrow is anchored to the down arrow's id, so it sits just before the down arrow
        // on the end side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(START_OF, R.id.search_arrow_down_blue)
        } else {
            params.addRule(LEFT_OF, R.id.search_arrow_down_blue)
        }
        searchArrowUp.layoutParams = params
        this.addView(searchArrowUp)
    }

    private fun createSearchResultTextView(context: Context) {
        searchResultInfo = TextView(context)
        searchResultInfo.id = R.id.search_result
        searchResultInfo.text = context.resources.getText(R.string.no_results)
        searchResultInfo.textSize = 15.0f
        searchResultInfo.setTextColor(ContextCompat.getColor(MainApplication.appContext, R.color.app_main_color))
        searchResultInfo.gravity = Gravity.CENTER_VERTICAL

        // The text stays hidden until showSearchResultInfoText is called.
        searchResultInfo.hide()

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.addRule(CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(ALIGN_PARENT_START)
        } else {
            params.addRule(ALIGN_PARENT_LEFT)
        }
        searchResultInfo.layoutParams = params

        this.addView(searchResultInfo)
    }

    /**
     * Disabling sets the non-focusable icon, turns off clicks and removes the view from focus
     * navigation.
     */
    private fun disableSearchArrowDownButton() {
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_blue)
        searchArrowDown.isEnabled = false
        searchArrowDown.isFocusable = false
    }

    private fun disableSearchArrowUpButton() {
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_blue)
        searchArrowUp.isEnabled = false
        searchArrowUp.isFocusable = false
    }

    fun disableSearchArrowButtons() {
        disableSearchArrowUpButton()
        disableSearchArrowDownButton()
    }

    /**
     * With DATE this disables the down arrow. With any other SearchBy the roles swap and the up
     * arrow is disabled instead.
     */
    fun disableSearchDownButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) disableSearchArrowDownButton()
        else disableSearchArrowUpButton()
    }

    /**
     * This mirrors disableSearchDownButton. DATE disables the up arrow, and any other SearchBy
     * disables the down arrow.
     */
    fun disableSearchUpButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) disableSearchArrowUpButton()
        else disableSearchArrowDownButton()
    }
    /**
     * DATE enables the down arrow, and any other SearchBy enables the up arrow.
     */
    fun enableSaerchDownButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) enableSearchArrowDownButton()
        else enableSearchArrowUpButton()
    }

    fun enableSearchArrowButtons() {
        enableSearchArrowUpButton()
        enableSearchArrowDownButton()
    }

    /**
     * Enabling swaps in the focusable icon and makes the arrow clickable and focusable again.
     */
    fun enableSearchArrowDownButton() {
        searchArrowDown.setImageResource(R.drawable.ic_arrow_down_focusable)
        searchArrowDown.isEnabled = true
        searchArrowDown.isFocusable = true
    }

    fun enableSearchArrowUpButton() {
        searchArrowUp.setImageResource(R.drawable.ic_arrow_up_focusable)
        searchArrowUp.isEnabled = true
        searchArrowUp.isFocusable = true
    }

    /**
     * DATE enables the up arrow, and any other SearchBy enables the down arrow.
     */
    fun enableSearchUpButton(searchBy: SearchBy) {
        if (searchBy == SearchBy.DATE) enableSearchArrowUpButton()
        else enableSearchArrowDownButton()
    }

    /**
     * The view is hidden only if it is currently shown. The text is emptied in both cases.
     */
    fun hideSearchResultInfoText() {
        if (searchResultInfo.isShow()) {
            searchResultInfo.hide()
        }
        searchResultInfo.text = ""
    }

    /**
     * The view is made visible only if it is hidden, and the text is replaced every time.
     */
    fun showSearchResultInfoText(infoText: String) {
        if (searchResultInfo.isHide()) {
            searchResultInfo.show()
        }

        searchResultInfo.text = infoText
    }

    /**
     * Receives the arrow clicks that the bar forwards through delegate.
     */
    interface SearchArrowListener {
        fun arrowDownClick()
        fun arrowUpClick()
    }
}
