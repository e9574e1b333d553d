package com.zalrebex.zangi.screens.sms.groupchat

/**
 * Each row is built with SelectOwnerFragment as this delegate.
 */
interface SelectOwnerClickDelegate {
    /**
     * Receives the clicked row with its position in the select-owner list.
     */
    fun onItemClicked(position: Int, item: SelectOwnerAdapterItem)
}
