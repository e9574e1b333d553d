/*
 * A Runnable that asks the given PasteEditText for focus when it runs, so focus can be requested
 * later from a posted task.
 */
package com.zalrebex.zangi.bottomPanel

import com.zalrebex.zangi.screens.widget.PasteEditText

internal class FocusRequestRunnable(private val text: PasteEditText) : Runnable {

    override fun run() {
        text.requestFocus()
    }
}
