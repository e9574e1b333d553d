/*
 * Holds the log tag used by ProfileMediaDownloader's error messages.
 */
package com.zalrebex.zangi.profilemedia

object ProfileMediaDownloaderTag {
    val tag = "SCProfileMediaDownloader"
}
