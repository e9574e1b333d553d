/*
 * A multi-line text box whose small label floats above the field, built from one EditText and one
 * TextView inside a FrameLayout. Focus changes call animateTextView, which swaps the hint for the
 * label. A TextWatcher tracks the line count and requests a new layout when it changes. onMeasure
 * and onLayout then size and place both children by hand from that count, growing the field up to
 * MAX_LINE_COUNT lines, after which its size stops changing and the text scrolls inside it.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.dpToPxFloat

class ZTextInputLayout(context: Context): FrameLayout(context) {

    companion object {
        /**
         * Line count up to which the field keeps growing; past it, measure and layout size the
         * field for two lines.
         */
        private const val MAX_LINE_COUNT = 2
    }

    lateinit var editText: EditText
    lateinit var textView: TextView

    /**
     * Set by the TextWatcher to whether the field has exactly one line; it starts true, and
     * getTextViewRect reads it.
     */
    private var hasSingleLine: Boolean = true

    /**
     * Writes straight into the EditText and shows the label for non-empty text or hides it for
     * empty text; the layout requests let the line-count sizing run again.
     */
    var text: CharSequence = ""
        get() = field
        set(value) {
            editText.setText(value)
            editText.requestLayout()
            textView.requestLayout()
            if (value.isNotEmpty()) textView.visibility = View.VISIBLE else textView.visibility = View.GONE
        }

    /**
     * When set, copied into both the EditText hint and the label; animateTextView restores it as
     * the hint when the empty field loses focus.
     */
    var hint: CharSequence = resources.getString(R.string.sc_message_title_text)
        set(value) {
           field = value
            editText.hint = value
            textView.text = value
            requestLayout()
        }

    /**
     * Order matters: createTextView reads editText, which is lateinit and would throw if it were
     * not yet created.
     */
    init {
        createEditText()
        createTextView()
    }


    //---CreationMethod
    private fun createEditText() {
        editText = EditText(context)
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.sc_graycolor))
        editText.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        editText.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            animateTextView(hasFocus)
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only a change in line count matters here; within MAX_LINE_COUNT it forces a new
                // measure and layout, and beyond it the size is already capped.
                if (editText.lineCount != previousLineCount) {
                    previousLineCount = editText.lineCount
                    hasSingleLine = editText.lineCount == 1
                    if (editText.lineCount <= MAX_LINE_COUNT) {
                        textView.requestLayout()
                        editText.requestLayout()
                    }
                }

                // Keeps the hint cleared while the focused field is empty, since the floating
                // label shows it instead.
                if ((s == null || s.isEmpty()) && editText.isFocused) {
                    editText.hint = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        editText.setSingleLine(false)

        // With no enter action and multi-line input, Enter inserts a line break; the scrolling
        // movement method below lets text past the box's height scroll inside it.
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION)
        editText.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_CLASS_TEXT)
        editText.setLines(5)
        editText.setMaxLines(10)
        editText.setVerticalScrollBarEnabled(true)
        editText.movementMethod = ScrollingMovementMethod.getInstance()
        editText.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET)

        editText.setEms(15)
        editText.gravity = Gravity.TOP

        addView(editText)
    }

    private fun createTextView() {
        textView = TextView(context)
        textView.setTextColor(ContextCompat.getColor(context, R.color.sc_graycolor))
        textView.typeface = ResourcesCompat.getFont(context, R.font.sc_muli_regular)
        textView.text = editText.hint
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        textView.visibility = View.GONE

        if (editText.text.isNotEmpty()) animateTextView(true)

        addView(textView)
    }

    private var previousLineCount = 0
    /**
     * Acts only on an empty field: gaining focus shows the label and slides it to 2dp above its
     * laid-out spot; losing focus slides it 19dp down, then after 80 ms hides it and restores the
     * hint. With text present nothing moves, so the label stays up.
     */
    private fun animateTextView(hasFocus: Boolean, duration : Long = 300) {
        if (hasFocus && editText.text.isEmpty()) {
            textView.visibility = View.VISIBLE
            editText.hint = ""
            val animatedView = textView.animate().translationX(0f).translationY((-2f).dpToPxFloat())
            animatedView.duration = duration
            animatedView.start()

        } else if (editText.text.isEmpty()) {
            val animatedView = textView.animate().translationY(19f.dpToPxFloat())
            postDelayed({
                textView.visibility = View.GONE
                editText.hint = hint
            }, 80)
            animatedView.start()
        }
    }

    //---Measure Methods

    private fun getEditTextRect(): Rect {
        // Anchors the field to the bottom edge at full width; its height is 50dp for one line,
        // otherwise lineCount lines plus 34dp, with lineCount capped at 2. Example: with a 60px
        // lineHeight, three lines give 120px plus 34dp.
        return Rect().apply {
            left = 0
            bottom = this@ZTextInputLayout.height
            if (editText.lineCount <= MAX_LINE_COUNT) {
                if (editText.lineCount == 1)
                    top = bottom - 50.dpToPx()
                else
                    top = bottom - editText.lineCount * editText.lineHeight - 34.dpToPx()
            }
            else
                top = bottom - 2 * editText.lineHeight - 34.dpToPx()
            right = this@ZTextInputLayout.width
        }
    }

    private fun getTextViewRect(): Rect {
        return Rect().apply {
            left = editText.paddingLeft
            // Before the first text layout lineCount is 0, so the label sits at the bottom edge;
            // otherwise its bottom is 30dp below the field's top, as set just before in onLayout.
            if (hasSingleLine && editText.lineCount < 1) {
                bottom = this@ZTextInputLayout.height
                top = bottom - 40.dpToPx()
                right = left + 200.dpToPx()
            }
            else {
                bottom = editText.top + 30.dpToPx()
                top = bottom - 40.dpToPx()
                right = left + 200.dpToPx()
            }
        }
    }

    /**
     * Every mode yields the spec's own size, so an UNSPECIFIED spec gives whatever size it
     * carries.
     */
    private fun resolveDefaultSize(spec: Int): Int {
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    fun getInputText(): String {
        return editText.text.toString()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // The field must be laid out before the label, because getTextViewRect reads editText.top;
        // both replace the positions super.onLayout gave.
        var editTextRect = getEditTextRect()
        editText.layout(editTextRect.left, editTextRect.top, editTextRect.right, editTextRect.bottom)

        var textViewRect = getTextViewRect()
        textView.layout(textViewRect.left, textViewRect.top, textViewRect.right, textViewRect.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val width = resolveDefaultSize(widthMeasureSpec)
        val height = resolveDefaultSize(heightMeasureSpec)

        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        // Field height is the given height less 50dp for one line, less lineCount times 30dp for
        // zero or two lines, or less 60dp past two lines. Example: if 30dp is 90px, a 300px height
        // with two lines leaves 120px.
        if (editText.lineCount <= MAX_LINE_COUNT) {
            if (editText.lineCount == 1)
                editText.measure(widthSpec, MeasureSpec.makeMeasureSpec(height - 50.dpToPx(), MeasureSpec.EXACTLY))
            else
                editText.measure(widthSpec, MeasureSpec.makeMeasureSpec(height - editText.lineCount * 30.dpToPx(), MeasureSpec.EXACTLY))
        } else editText.measure(widthSpec, MeasureSpec.makeMeasureSpec(height - 30.dpToPx() * 2, MeasureSpec.EXACTLY))
        textView.measure(widthSpec, MeasureSpec.makeMeasureSpec(30.dpToPx(), MeasureSpec.EXACTLY))

        setMeasuredDimension(width, height)
    }

}
