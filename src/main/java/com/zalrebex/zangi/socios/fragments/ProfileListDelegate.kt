package com.zalrebex.zangi.socios.fragments

/**
 * Told about taps on a profile media row: its menu button, or the media itself.
 */
interface ProfileListDelegate {
    fun onMediaClicked(position: Int)
    fun onMediaSelected(position: Int)
}
