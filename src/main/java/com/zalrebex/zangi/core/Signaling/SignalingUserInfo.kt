/*
 * Serializable signaling payload wrapping a SignalingUserActivity together with a deleted flag and
 * an engine version string.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingUserInfo : SignalingBase(), Serializable {
    var activity: SignalingUserActivity? = null
    var userDeleted: Boolean = false
    var engineVersion: String? = null
}
