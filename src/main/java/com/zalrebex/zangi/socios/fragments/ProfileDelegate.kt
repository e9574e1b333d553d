package com.zalrebex.zangi.socios.fragments

/**
 * Told by a profile's avatar view when its message button is tapped.
 */
interface ProfileDelegate {
    fun onMessageClick()
}
