package com.zalrebex.zangi.socios.fragments

/**
 * What a profile's media list reports: the menu of the item at a position was tapped, or the
 * item itself was.
 */
interface ProfileListDelegate {
    fun onMediaClicked(position: Int)
    fun onMediaSelected(position: Int)
}
