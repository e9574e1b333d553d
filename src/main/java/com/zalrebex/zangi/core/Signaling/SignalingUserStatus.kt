/*
 * Serializable signaling payload whose lastActivity, status and from are all nullable strings.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingUserStatus : SignalingBase(), Serializable {
    var lastActivity: String? = null
    var status: String? = null
    var from: String? = null
}
