/*
 * Holds the details of a failed transfer (recipient, message id, status, reset flag, bad part
 * number) and builds a chat message map from them, tagged with BAD_MESSAGE and msgType
 * ENCRYPT_INFO. Each read of badMap builds a new map stamped with the current time.
 */
package com.zalrebex.zangi.core.FileWorker

class BadMessageBean {
    var to = ""
    var email = ""
    var msgId = ""
    var transferStatus: MessageTransferStatus = MessageTransferStatus.transferNone
    var isReset = false
    var fileTransferBadPartNumber = -1

    private fun getRessetForMap(): Int {
        return if (isReset && msgId == "") 1 else 0
    }

    private fun getPartNumberForMap(): Int {
        // A value of -1 means no bad part is known, and it is sent as 0.
        return if (fileTransferBadPartNumber != -1) fileTransferBadPartNumber else 0
    }

    val badMap: HashMap<String, Any>
        get() {
            val time = System.currentTimeMillis()
            // The id is the time in milliseconds times 1000, so 1700 gives msgId1700000.
            val msgID = time * 1000
            val map = HashMap<String, Any>()
            map["type"] = "chat"
            map["isExistKey"] = 0
            map["to"] = to
            map["email"] = email
            map["msg"] = msgId
            map["time"] = time
            map["msgId"] = "msgId$msgID"
            map["msgInfo"] = BAD_MESSAGE
            map["msgType"] = "ENCRYPT_INFO"
            map["partCount"] = getPartNumberForMap()
            map["reset"] = getRessetForMap()
            map["transferStatus"] = transferStatus.value
            return map
        }
}
