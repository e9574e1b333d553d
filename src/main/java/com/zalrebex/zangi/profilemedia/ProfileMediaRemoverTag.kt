/*
 * Holds the log tag used by ProfileMediaRemover's error messages.
 */
package com.zalrebex.zangi.profilemedia

object ProfileMediaRemoverTag {
    val tag = "SCProfileMediaRemover"
}
