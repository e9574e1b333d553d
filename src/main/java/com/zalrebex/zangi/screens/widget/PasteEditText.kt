/*
 * An EditText that forwards paste actions, pre-IME key events and repeated long-press
 * cancellations to one CutCopyPasteListener, registered through editTextPasteListenerHelper. With
 * no listener set, each hook just runs the normal EditText behaviour.
 */
package com.zalrebex.zangi.screens.widget

import android.content.Context
import android.view.KeyEvent
import android.widget.EditText

class PasteEditText : EditText {
    private var mOnCutCopyPasteListener: CutCopyPasteListener? = null
    private var count = 0

    constructor(context: Context) : super(context)

    private fun onPaste() {
        if (mOnCutCopyPasteListener != null) {
            mOnCutCopyPasteListener!!.onPasteRequested()
        }
    }

    /**
     * count works as an arm flag. The first cancel only sets it to 1, and every later cancel
     * notifies the listener; the assignment after the if then leaves count at 1 again.
     */
    override fun cancelLongPress() {
        if (count == 1) {
            if (mOnCutCopyPasteListener != null) {
                mOnCutCopyPasteListener!!.onLongPressCancelled()
            }
            count = 0
        }
        count = 1
        super.cancelLongPress()
    }

    fun editTextPasteListenerHelper(listener: CutCopyPasteListener) {
        mOnCutCopyPasteListener = listener
    }

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // The listener sees each key before the IME but cannot consume it; the superclass result
        // still decides whether the key is handled.
        mOnCutCopyPasteListener?.onKeyPreIme2(keyCode, event)
        return super.onKeyPreIme(keyCode, event)
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        // The superclass runs the paste first, so the listener is notified only afterwards, and
        // the superclass's result is returned unchanged.
        val consumed = super.onTextContextMenuItem(id)
        if (id == android.R.id.paste) {
            onPaste()
        }
        return consumed
    }

    interface CutCopyPasteListener {
        fun onLongPressCancelled()
        fun onKeyPreIme2(keyCode: Int, event: KeyEvent?)
        fun onPasteRequested()
    }
}
