/*
 * Serializable typing-notice signaling payload with sender fields, an integer is_group flag and
 * groupId.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingTyping : SignalingBase(), Serializable {
    var email: String? = null
    var from: String? = null
    var is_group: Int = 0
    var groupId: String? = null
}
