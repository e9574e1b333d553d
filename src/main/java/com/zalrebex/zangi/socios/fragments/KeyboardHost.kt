/*
 * Lets a host show or hide the keyboard; hiding does nothing by default.
 */
package com.zalrebex.zangi.socios.fragments

interface KeyboardHost {
    fun setKeyboardVisible(isVisible: Boolean)
    fun hideKeyboard() {}
}
