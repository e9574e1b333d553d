/*
 * Callback contract that passes a selected index to its implementer.
 */
package com.zalrebex.zangi.adapter

interface IndexSelectionListener {
    fun onIndexSelected(index: Int)
}
