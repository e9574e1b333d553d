/*
 * Receives clicks from a settings row, passing the clicked row view.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface RoomSettingsItemClickDelegate {
    fun onItemClicked(item: RoomSettingsAdapterItem)
}
