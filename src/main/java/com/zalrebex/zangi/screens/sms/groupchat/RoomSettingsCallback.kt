/*
 * Receives the group command item chosen from the settings list.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsCallback {
    fun onMemberSelected(item: GroupCommandItem)
}
