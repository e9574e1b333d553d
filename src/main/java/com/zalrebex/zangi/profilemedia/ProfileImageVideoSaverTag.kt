/*
 * Holds the fixed log tag used when the media saver logs failures.
 */
package com.zalrebex.zangi.profilemedia

object ProfileImageVideoSaverTag {
    private val TAG = "ProfileImageVideoSaver"

    fun getTag(): String {
        return TAG
    }
}
