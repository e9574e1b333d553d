/*
 * Outgoing descriptor of one part of a multi-part message. It is filled from a ZangiMessage
 * through configure, and its fields start as empty strings or zero, or -1 for partNumber.
 */
package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.io.Serializable

class SignalingPartMessage : SignalingBase(), Serializable {
    var convId: String = ""
    var msgId: String = ""
    var partCount: Int = 0
    var type: String = ""
    var partNumber: Int = -1
    var from: String = ""
    var fileSize: String = ""

    /**
     * message.rel must be non-null, or the !! throws. For example, partCount 3 gives partNumber 2.
     */
    fun configure(message: ZangiMessage) {
        msgId = message.rel!!
        type = message.messageType.value.toString()
        convId = message.chat ?: ""
        from = message.from ?: ""
        partCount = message.partCount
        partNumber = message.partCount - 1
        fileSize = message.fileSize.toString()
    }
}
