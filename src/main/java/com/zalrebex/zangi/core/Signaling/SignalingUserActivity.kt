/*
 * Serializable signaling payload holding a number, an integer lastActivity and a status string.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingUserActivity : SignalingBase(), Serializable {
    var number: String? = null
    var lastActivity: Int = 0
    var status: String? = null
}
