/*
 * Serializable signaling payload pairing an id with a list of URL strings.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingTransferFileUrls : SignalingBase(), Serializable {
    var id: String? = null
    var urls: List<String>? = null
}
