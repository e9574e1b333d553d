/*
 * Builds a search bar lazily. The first call to getSearchEditText or getContainer creates a
 * RelativeLayout holding a CustomEditText and a clear button, and later calls return those same
 * views. Text changes and the IME search action are forwarded to the optional SearchListener.
 * clearButton stays null until one of those two getters has run.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.extended.CustomEditText

class SearchToolbar(_context: Context) {

    private val context: Context = _context
    var clearButton: ImageView? = null
        private set
    /**
     * The listener is read when each event fires, so it can be assigned before or after the views
     * exist.
     */
    var listener: SearchListener? = null
    private var container: RelativeLayout? = null
    private var searchEditText: CustomEditText? = null

    fun getSearchEditText():CustomEditText {
        // Both getters build all the views together, so whichever getter is called first also
        // creates the other view.
        if (searchEditText == null) {
            createViews(context)
        }
        return searchEditText!!
    }

    fun getContainer(): RelativeLayout {
        if (container == null) {
            createViews(context)
        }
        return container!!
    }

    interface SearchListener {
        fun onSearchTextChanged(text: String, count: Int)
        fun onSearchSubmitted()
    }

    private fun createViews(context: Context) {
        val typedValue = TypedValue()
        var actionBarHeight = 0
        // The height stays 0 pixels if the theme does not define actionBarSize.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
        }

        container = RelativeLayout(context)
        // The container spans the full width at action-bar height, inset 40dp from the left edge.
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight)
        relativeParams.addRule(RelativeLayout.CENTER_VERTICAL)
        relativeParams.leftMargin = 40.dpToPx()
        container?.layoutParams = relativeParams
        container?.gravity = Gravity.CENTER_VERTICAL
        container?.isClickable = true
        container?.setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
        container?.clipChildren = false

        searchEditText = CustomEditText(context)
        searchEditText?.id = R.id.search_text_view
        val searchTextViewParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        searchTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        // LEFT_OF names the clear button's id before that button is added. RelativeLayout resolves
        // the rule at layout time, so the text field ends where the button begins.
        searchTextViewParams.addRule(RelativeLayout.LEFT_OF, R.id.search_clear_view)
        // Some dimensions and colors come from the application context rather than the context
        // passed in.
        searchTextViewParams.leftMargin = MainApplication.getMainContext().resources.getDimension(R.dimen._13sdp).toInt()
        searchEditText?.layoutParams = searchTextViewParams
        searchEditText?.hint = context.resources.getString(R.string.search)
        searchEditText?.setImeActionLabel(context.resources.getString(R.string.search), 0)
        searchEditText?.setTextColor(ContextCompat.getColor(MainApplication.getMainContext(),R.color.color_white))
        searchEditText?.setHintTextColor(ContextCompat.getColor(MainApplication.getMainContext(),R.color.search_view_text_color))
        searchEditText?.inputType = InputType.TYPE_CLASS_TEXT
        searchEditText?.gravity = Gravity.TOP
        searchEditText?.imeOptions = EditorInfo.IME_ACTION_SEARCH
        searchEditText?.isCursorVisible = true
        searchEditText?.setBackgroundResource(R.drawable.toolbar_search_edit_text_background)
        // Returning false reports the action as not consumed, so the framework's default handling
        // still runs after the listener is notified.
        searchEditText?.setOnEditorActionListener { textView, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                listener?.onSearchSubmitted()
            }
            false
        }
        searchEditText?.addTextChangedListener(object :TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The listener's count receives before, the number of replaced characters. Typing
                // one letter passes 0, and deleting one letter passes 1.
                listener?.onSearchTextChanged(s.toString(), before)
            }

        })
        container?.addView(searchEditText)

        clearButton = ImageView(context)
        clearButton?.id = R.id.search_clear_view
        val clearViewParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        clearViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        clearViewParams.addRule(RelativeLayout.CENTER_VERTICAL)
        clearButton?.layoutParams = clearViewParams
        // Left and right padding come from R.dimen.padding, falling back to 0 if the resources are
        // null.
        clearButton?.setPadding(MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, 0, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0, 0)
        clearButton?.setImageResource(R.drawable.close_search_view)
        clearButton?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        clearButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Input and focus are restored before the text is emptied; setText then fires
                // onTextChanged, so the listener is notified with the empty string.
                searchEditText?.let {
                    it.isCursorVisible = true
                    it.enableInput(true)
                    it.requestFocus()
                    it.setText("")
                }
            }

        })
        container?.addView(clearButton)
    }
}
