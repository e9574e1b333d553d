/*
 * Builds a single-row form view with three parts: an editable number field, a small label below
 * it, and a save control at the right edge that trades places with a progress spinner while a save
 * is pending. A save click passes the field's current text and a completion callback to the
 * delegate, and the spinner stays up until that callback runs. Gaining focus in the field is also
 * reported to the delegate. The delegate is held through a WeakReference, so when it is unset or
 * collected, events go nowhere.
 */
package com.zalrebex.zangi.screens.contacts

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.show
import java.lang.ref.WeakReference


class EnterIdNumberView(context: Context) : FrameLayout(context) {

    private lateinit var numberEditText: EditText
    private lateinit var internalNumberTextView: TextView
    private lateinit var saveTextView: TextView
    private var saveProgress: ProgressBar? = null

    interface EnterIdNumberDelegate {
        fun onSaveRequested(text: String, onSaved: () -> Unit)
        fun onFocusGained()
    }

    /**
     * When this is null or its referent is cleared, focus and save events are not delivered to
     * anyone.
     */
    var delegate: WeakReference<EnterIdNumberDelegate>? = null

    companion object {
        /**
         * Converted to pixels once, when the companion is first initialized; the label layout uses
         * half of it both as its own height and as its top margin, which places the label in the
         * lower half of the row.
         */
        private val enterInternalNumberViewHeight: Int = dpToPx(70)


        fun getEnterInternalNumberViewHeight(): Int {
            return this.enterInternalNumberViewHeight
        }
    }

    /**
     * createNumberTextView must run before createNumberTypeTextView, because the latter sets
     * numberEditText's gravity, and reading a lateinit property before it is assigned throws. The
     * progress bar is added last, so it is drawn above the save text at the same END position.
     */
    init {
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        createNumberTextView()
        createNumberTypeTextView()
        createMoreTextView()
        createSaveProgressBar()
    }

    private fun createMoreTextView() {
        saveTextView = TextView(context)
        saveTextView.setText(context?.getString(R.string.save))
        saveTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        saveTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        // If resources are unavailable the padding falls back to 0. The progress bar uses the same
        // horizontal padding and 12dp top padding, so the two controls line up when they swap.
        val padding = context?.getResources()?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        saveTextView.setPadding(padding, dpToPx(12), padding, 0)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.END
        saveTextView.setLayoutParams(layoutParams)
        saveTextView.setOnClickListener { onSaveClick() }
        addView(saveTextView)
    }

    private fun createNumberTextView() {
        numberEditText = EditText(context)
        numberEditText.setId(R.id.info_number_item_number_text_view)
        numberEditText.setMaxLines(1)
        numberEditText.setBackgroundResource(android.R.color.transparent)
        numberEditText.setHint("+780000000")
        numberEditText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        numberEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        numberEditText.setLayoutParams(layoutParams)
        // Only gaining focus is forwarded; losing focus is ignored.
        numberEditText.setOnFocusChangeListener { _, gotFocus ->
            if (gotFocus) {
                delegate?.get()?.onFocusGained()
            }
        }
        addView(numberEditText)
    }

    private fun createNumberTypeTextView() {
        internalNumberTextView = TextView(context)
        internalNumberTextView.id = R.id.info_number_item_number_type_text_view
        internalNumberTextView.text = context?.getString(R.string.title_internal_number)
        internalNumberTextView.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_grey_color))
        internalNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        val layoutParams = RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            enterInternalNumberViewHeight / 2
        )
        // For example, if 70dp is 140px, the label is 70px tall and starts 70px plus 2dp from the
        // top.
        layoutParams.setMargins(0, enterInternalNumberViewHeight / 2 + dpToPx(2), 0, 0)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        internalNumberTextView.layoutParams = layoutParams
        numberEditText.gravity = Gravity.CENTER_VERTICAL
        addView(internalNumberTextView)
    }

    private fun createSaveProgressBar() {
        saveProgress = ProgressBar(context)
        val padding = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        saveProgress?.setPadding(padding, dpToPx(12), padding, 0)
        val layoutParams =
            FrameLayout.LayoutParams(dpToPx(40), dpToPx(40))
        layoutParams.gravity = Gravity.END
        saveProgress?.setLayoutParams(layoutParams)
        // Starts hidden and is shown only while a save is pending.
        saveProgress?.let { it.hide() }
        saveProgress?.let { addView(it) }
    }

    /**
     * The spinner replaces the save text before the delegate is called. Only the onSaved lambda
     * swaps them back, so the delegate must invoke it, possibly later, to restore the save
     * control.
     */
    private fun onSaveClick() {
        saveProgress?.let { it.show() }
        saveTextView.hide()
        delegate?.get()?.onSaveRequested(numberEditText.text.toString(), onSaved = {
            saveProgress?.let { it.hide() }
            saveTextView.show()
        })
    }

    fun setText(value: String) {
        numberEditText.setText(value)
    }

    fun getText(): String {
        return numberEditText.text.toString()
    }

    /**
     * Clearing with null leaves an empty field, so getText returns an empty string afterwards.
     */
    fun resset() {
        numberEditText.setText(null)
    }

    fun isEnabled(enabled: Boolean) {
        numberEditText.isEnabled = enabled
    }

    /**
     * A disabled field returns false without requesting focus. Otherwise the result of
     * requestFocus is returned, and a successful request also triggers onFocusGained through the
     * focus listener.
     */
    fun getFocus(): Boolean {
        return if (numberEditText.isEnabled) {
            numberEditText.requestFocus()
        } else {
            false
        }
    }
}
