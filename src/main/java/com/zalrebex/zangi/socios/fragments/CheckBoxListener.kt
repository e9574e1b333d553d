package com.zalrebex.zangi.socios.fragments

/**
 * Told whether any item of a selection list is checked, so the screen can enable its continue
 * button.
 */
interface CheckBoxListener {
    fun setContinueEnabled(enabled: Boolean) {}

    /**
     * By default the check state passes straight to setContinueEnabled. Implementers may override
     * either method.
     */
    fun onCheckChanged(isChecked: Boolean) {
        setContinueEnabled(isChecked)
    }
}
