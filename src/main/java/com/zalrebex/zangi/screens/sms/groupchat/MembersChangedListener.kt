/*
 * Callback for a selection change, which the adapter forwards to its delegate.
 */
package com.zalrebex.zangi.screens.sms.groupchat

interface MembersChangedListener {
    fun onChanged(value: Boolean)
}
