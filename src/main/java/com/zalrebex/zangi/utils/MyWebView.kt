/*
 * A WebView that declares itself a text editor, so the soft keyboard attaches to it. It supplies
 * its own minimal input connection with a plain text keyboard and a Done action key.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.EditText

class MyWebView : WebView {
    /**
     * The shorter constructors pass a null attribute set and a zero default style to the full one.
     */
    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs:AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs:AttributeSet?, defStyle:Int) : super(context, attrs, defStyle)


    // The release of the Enter key is not reported as handled
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // super still runs, so the page receives the key; only the returned result changes.
        val res = super.dispatchKeyEvent(event)
        if ((event.action == KeyEvent.ACTION_UP) && (event.keyCode == KeyEvent.KEYCODE_ENTER)) {
            return false
        }
        return res
    }

    /**
     * Hides the soft keyboard for the given field's window; a null field does nothing.
     */
    protected fun hideKeyPad(et: EditText?) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (et!= null) {
            imm.hideSoftInputFromWindow(et.getWindowToken(), 0)
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // With fullEditor set to false, the connection does not keep its own editable text and
        // passes input to the view as key events.
        val connection = BaseInputConnection(this, false)
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
        outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT
        return connection
    }

    /**
     * Returning true makes the input method treat this view as editable, so
     * onCreateInputConnection is asked for a connection.
     */
    override fun onCheckIsTextEditor(): Boolean {
        return true
    }
}
