/*
 * Callback contract for signaling results: invite, registration and network-change events,
 * missed-call push notices, and opening the conference-call screen. Nullable parameters may
 * receive null.
 */
package com.zalrebex.zangi.core.managers

import com.zalrebex.zangi.core.events.InviteEventArgs
import com.zalrebex.zangi.core.events.RegistrationEventArgs
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs

interface ISignalingManager {
    fun actionInviteEvent(inviteEventArgs: InviteEventArgs, type: Int)
    fun actionRegistrationEvent(registrationEventArgs: RegistrationEventArgs?)
    fun actionNetworkChangeEventArgs(zangiNetworkChangeEventArgs: ZangiNetworkChangeEventArgs?)
    fun missedPushNotify(number: String?, email: String?, displayName: String?, isConference: Boolean)
    fun openConferenceCallScreen(type: Int)
}
