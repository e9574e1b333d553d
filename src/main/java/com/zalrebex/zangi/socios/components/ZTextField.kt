/*
 * An EditText subclass that positions itself from a Frame, turns an InputKind into Android input
 * types and a TextAlignment into view alignment, and passes key presses and text changes to a
 * weakly held ZTextFieldListener. Assigning frame lays the view out at once, and measure(frame)
 * assigns it before measuring. The InputKind and alignment chosen are kept in private fields so
 * the getters can report them back. keyboardStyleType must be set before it is read.
 */
package com.zalrebex.zangi.socios.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.TextPaint
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.MainActivity
import com.zalrebex.zangi.core.giphy.Frame
import java.lang.ref.WeakReference

class ZTextField: EditText, TextWatcher {

    /**
     * Held weakly, so once the listener is collected get() returns null and the key and text
     * callbacks below are skipped.
     */
    var zDelegate: WeakReference<ZTextFieldListener>? = null

    var frame: Frame = Frame()
        set(value) {
            field = value
            try {
                // Sets the view's bounds straight from the frame's edges; any throwable is
                // swallowed, so the new frame stays stored even if layout fails.
                this.layout(field.left, field.top, field.rightInt, field.bottomInt)
            } catch (e: Throwable) {
            }
        }

    /**
     * Null until keyboardStyleType is first assigned; reading the property before that throws a
     * NullPointerException through its !!.
     */
    private var _keyboardStyleType: InputKind? = null
    /**
     * Mirrors the alignment for getZAlignment, because the view's textAlignment uses different
     * constants.
     */
    private var _align: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
    // 1 while the field holds text, 0 when it is empty
    private var coefficient: Int = 0

    var bottomLineColor: Int = 0
        set(value) {
            // The same colour is used for every state, so focus or press does not change the tint.
            val colorStateList: ColorStateList = ColorStateList.valueOf(value)
            ViewCompat.setBackgroundTintList(this, colorStateList)
            field = value
        }


    constructor(context: Context): super(context) {
        this.setTextColor(Color.BLACK)

        // The cursor drawable is only settable through TextView's private field
        try {
            // If the field is missing or inaccessible, the exception is swallowed and the default
            // cursor stays.
            val mCursorDrawableRes = TextView::class.java.getDeclaredField("mCursorDrawableRes")
            mCursorDrawableRes.isAccessible = true
            mCursorDrawableRes.set(this, R.drawable.sc_text_field_cursor_drawable)
        } catch (e: Exception) { }
    }

    fun measure(frame:Frame) {
        this.frame = frame
        // The frame's width and height are truncated to Int and passed as the two measure
        // arguments.
        this.measure(frame.width.toInt(), frame.height.toInt())
    }

    //region PlaceHolder

    var placeHolder: CharSequence
        get() = this.hint
        set(value) {
            this.hint = value
        }

    var placeHolderTextColor: Int
        get() = this.currentHintTextColor
        set(value) {
            this.setHintTextColor(value)
            this.requestLayout()
        }

    //endregion

    //region TextSize

    var textSize_2: Int
        get() {
            val paint: TextPaint = this.paint
            return paint.textSize.toInt()
        }
        /**
         * Exposed to Java as setTextSize(int); it changes only the paint's size and requests no
         * relayout.
         */
        @JvmName("setTextSize")
        set(value) {
            val paint: TextPaint = this.paint
            paint.textSize = value.toFloat()
        }

    //endregion

    private fun getZAlignment(): com.zalrebex.zangi.socios.components.TextAlignment = when (_align) {
        // Values outside these three fall back to center.
        Layout.Alignment.ALIGN_NORMAL -> com.zalrebex.zangi.socios.components.TextAlignment.left
        Layout.Alignment.ALIGN_CENTER -> com.zalrebex.zangi.socios.components.TextAlignment.center
        Layout.Alignment.ALIGN_OPPOSITE -> com.zalrebex.zangi.socios.components.TextAlignment.right
        else -> com.zalrebex.zangi.socios.components.TextAlignment.center
    }

    private fun setZAlignment(e: com.zalrebex.zangi.socios.components.TextAlignment) {
        // Left and right map to view start and end, so in right-to-left layouts they follow the
        // layout direction.
        when (e) {
            com.zalrebex.zangi.socios.components.TextAlignment.left -> { _align = Layout.Alignment.ALIGN_NORMAL; this.textAlignment = View.TEXT_ALIGNMENT_VIEW_START }
            com.zalrebex.zangi.socios.components.TextAlignment.center -> { _align = Layout.Alignment.ALIGN_CENTER; this.textAlignment = View.TEXT_ALIGNMENT_CENTER }
            com.zalrebex.zangi.socios.components.TextAlignment.right -> { _align = Layout.Alignment.ALIGN_OPPOSITE; this.textAlignment = View.TEXT_ALIGNMENT_VIEW_END }
        }
    }

    fun onZTextFieldEditorAction() {
    }

    fun addTarget(selector: () -> Unit) {
        // A view holds one click listener, so each call replaces the selector set by the previous
        // one.
        this.setOnClickListener(SelectorClickListener(selector))
    }

    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(editable: Editable?) {
        requestLayout()
    }

    var keyboardStyleType: InputKind
        get() = _keyboardStyleType!!
        set(value) {
            when (value) {
                InputKind.normal -> {
                    this.inputType = InputType.TYPE_CLASS_TEXT

                    _keyboardStyleType = InputKind.normal
                }
                InputKind.phone -> {
                    this.inputType = InputType.TYPE_CLASS_PHONE

                    _keyboardStyleType = InputKind.phone
                }
                InputKind.email -> {
                    // The email variation flag is combined with the text input class.
                    this.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT

                    _keyboardStyleType = InputKind.email
                }
                InputKind.password -> {
                    // The password variation is combined with the text class, just as for email.
                    this.inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT

                    _keyboardStyleType = InputKind.password

                    val text = getText()
                    // Moves the cursor to the end of the current text; the !! throws if getText
                    // returns null.
                    setSelection(text?.length!!)
                }
            }

            // Each branch also records the kind in _keyboardStyleType so the getter can return it.
            this.invalidate()
        }

    override fun setOnEditorActionListener(listener: TextView.OnEditorActionListener?) {
        super.setOnEditorActionListener(listener)
    }

    var zTextAlignment: com.zalrebex.zangi.socios.components.TextAlignment
        get() = this.getZAlignment()
        set(value) {
            this.setZAlignment(value)
            this.requestLayout()
        }

    fun resignFirstResponder() {
        // Only acts while focused; the context must be a MainActivity with a focused view,
        // otherwise the cast or the !! throws.
        if (this.isFocused) {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val mainActivity:MainActivity = this.context as MainActivity
            val currentFocusedView: View = mainActivity.currentFocus!!
            imm.hideSoftInputFromWindow(currentFocusedView.windowToken, 0)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The default key handling still runs, but its result is discarded: the return value comes
        // from the delegate, or false without one.
        super.onKeyDown(keyCode, event)
        val delegate = this.zDelegate?.get()
        if (delegate != null) {
            return delegate.onZTextFieldKeyDown(keyCode, event)
        } else {
            return false
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        // Worked case: empty text gives 1, and the xor below turns it into 0; text "ab" gives 0,
        // which the xor turns into 1.
        coefficient = if (text == null || text.isEmpty()) {
            1
        } else {
            0
        }

        coefficient = coefficient xor 1

        val delegate = this.zDelegate?.get()
        if (delegate != null) {
            delegate.onZTextFieldTextChanged(text, start, lengthBefore, lengthAfter)
        }
    }

    /**
     * Adapts a no-argument lambda to View.OnClickListener; the clicked view is ignored.
     */
    private class SelectorClickListener(private val selector: () -> Unit): View.OnClickListener {

        override fun onClick(view: View?) {
            selector()
        }

    }

}
