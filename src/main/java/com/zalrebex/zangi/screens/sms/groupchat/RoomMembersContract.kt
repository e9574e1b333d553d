/*
 * Receives whether the members screen should accept user interaction.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomMembersContract {
    fun setInteractionEnabled(enabled: Boolean)
}
