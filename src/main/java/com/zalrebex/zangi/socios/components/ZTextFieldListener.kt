/*
 * A text-field listener with default bodies: text changes are ignored and key presses return true,
 * so implementers override only the events they need.
 */
package com.zalrebex.zangi.socios.components

import android.view.KeyEvent

interface ZTextFieldListener {
    fun onZTextFieldTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {

    }

    fun onZTextFieldKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return true
    }
}
