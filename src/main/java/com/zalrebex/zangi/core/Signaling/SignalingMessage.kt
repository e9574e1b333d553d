/*
 * General chat message payload. The factory falls back to it for unmatched events and actions, and
 * SignalingBatch holds lists of it. isExistKey, reset and role start at -1 rather than 0, and
 * partCount, transferStatus and isEdit start at zero or false.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingMessage : SignalingBase(), Serializable {

    var repId: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var alias: String? = null
    var from: String? = null
    var email: String? = null
    var msg: String? = null
    var avatarHash: String? = null
    var msgId: String? = null
    var msgType: String? = null
    var rel: String? = null
    var to: String? = null
    var msgInfo: String? = null
    var time: String? = null
    var partCount: Int = 0
    var isEdit: Boolean = false
    var isExistKey: Int = -1
    var reset: Int = -1
    var fileRemotePath: String? = null
    var fileSize: String? = null
    var ext: String? = null
    var type: String? = null
    var resolution: String? = null
    var transferStatus: Int = 0
    var role: Int = -1
}
