/*
 * Callbacks for taps on contact list rows; the adapter keeps its implementer only through a weak
 * reference.
 */
package com.zalrebex.zangi.adapter2

import com.zalrebex.zangi.core.model.contact.ContactWrapper

interface ContactActionListener {
    fun onInviteToSocios()
    fun onSendRequest()
    fun onAcceptRequest(wrapper: ContactWrapper)
    fun onCancelInvite(wrapper: ContactWrapper)
    fun onDeclineRequest(wrapper: ContactWrapper)
    fun onContactClick(wrapper: ContactWrapper)
}
