/*
 * Status payload for delivery events and the seen action. isE2ESupport starts at -1.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingStatus : SignalingBase(), Serializable {
    var msgId: String? = null
    var from: String? = null
    var to: String? = null
    var status: String? = null
    var isE2ESupport: Int = -1
}
