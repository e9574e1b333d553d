/*
 * Payload for the batch action, holding several messages and statuses in one object.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingBatch : SignalingBase(), Serializable {
    var messages: ArrayList<SignalingMessage>? = null
    var statuses :ArrayList<SignalingStatus>? = null
}
