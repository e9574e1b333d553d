/*
 * Callback a member row uses to report a tap with its position.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface ItemClickListener {
    fun onItemClicked(position: Int, item: RoomMembersAdapterItem)
}
