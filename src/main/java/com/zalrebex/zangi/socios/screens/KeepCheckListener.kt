/*
 * Single-method callback that reports a keep check box's checked state.
 */
package com.zalrebex.zangi.socios.screens

interface KeepCheckListener {
    fun onKeepCheckBoxClick(isChecked:Boolean)
}
