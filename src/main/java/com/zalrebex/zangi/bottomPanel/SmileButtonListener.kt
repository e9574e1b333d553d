/*
 * Receives taps from SmileButton together with the button's current state.
 */
package com.zalrebex.zangi.bottomPanel

interface SmileButtonListener {
    fun onSmileButtonClick(state: SmileButtonState)
}
