/*
 * Holds the single log tag used for profile media sending.
 */
package com.zalrebex.zangi.profilemedia

object ProfileMediaSenderLog {
    val tag: String = "SCProfileMediaSender"
}
