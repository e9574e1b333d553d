/*
 * Receiver of the row updates and selection changes the adapter forwards.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomMembersDelegate {
    fun onItemUpdated(position: Int, item: RoomMemberInfo)
    fun onSelectionChanged(selected: Boolean)
}
