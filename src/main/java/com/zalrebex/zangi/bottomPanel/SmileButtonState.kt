/*
 * Selects which icon SmileButton draws; NONE draws nothing.
 */
package com.zalrebex.zangi.bottomPanel

enum class SmileButtonState {
    NONE,
    SMILE,
    KEYBOARD,
    CLEAR
}
