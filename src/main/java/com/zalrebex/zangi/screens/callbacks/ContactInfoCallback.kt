/*
 * Declares the callbacks a contact info screen receives: a change carrying the contact, its
 * details, recent conversation, group conversation list and group flag, plus whether the progress
 * indicator shows.
 */
package com.zalrebex.zangi.screens.callbacks

import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation

interface ContactInfoCallback {
    fun onContactChanged(contact: ZangiContact?, contactDetails: ContactDetails?, recentConversation: RecentConversation?, groupContact: List<RecentConversation>, isGroup: Boolean)
    fun setProgressVisible(isVisible: Boolean)
}
