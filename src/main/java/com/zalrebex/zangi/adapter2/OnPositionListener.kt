/*
 * Callback that hands a new Int position to its implementer.
 */
package com.zalrebex.zangi.adapter2

interface OnPositionListener {
    fun onPositionChanged(position: Int)
}
