/*
 * Holds the invite, message and message hint texts, each empty unless given.
 */
package com.zalrebex.zangi.socios.components

class InviteMessages(
    val inviteText: String = "",
    val messageText: String = "",
    val messageHintText: String = ""
)
