/*
 * Builds the transfer bean for a generic file message. The constructor sets messageType to file,
 * and configureTransferBean copies fileParametrs into the bean before handing off to
 * TransferModel. fileParametrs must be set before configureTransferBean or getFileUrl runs, since
 * both dereference it with !!.
 */
package com.zalrebex.zangi.core.FileWorker

import com.zalrebex.zangi.core.model.sms.MessageType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.JsonUtils

class FileTransferModel : TransferModel() {
    var fileParametrs: FileTransferModelParametrs? = null

    init {
        messageType = MessageType.file
    }

    /**
     * Packs name, type and size into a JSON map stored as msgInfo, and also copies them to the
     * bean's own fields, with the size as a decimal string. Nothing is written when transferBean
     * is null.
     */
    private fun setTransferParametrs() {
        val map = HashMap<String, Any>()
        map["fileName"] = fileParametrs!!.fileName
        map["fileType"] = fileParametrs!!.fileType
        map["fileSize"] = fileParametrs!!.fileSize
        val json = JsonUtils.toJsonMap(map)
        if (transferBean != null) {
            transferBean!!.msgInfo = json
            transferBean!!.msg = fileParametrs!!.fileName
            transferBean!!.fileSize = fileParametrs!!.fileSize.toString()
            transferBean!!.fileExtension = fileParametrs!!.fileType
        }
    }

    /**
     * Sets the URL and file fields first, then lets the base class finish configuring.
     */
    override fun configureTransferBean() {
        transferBean!!.fileUrl = fileParametrs!!.fileUrl
        setTransferParametrs()
        super.configureTransferBean()
    }

    /**
     * Ignores the message and returns the URL held in fileParametrs.
     */
    override fun getFileUrl(message: ZangiMessage?): String? {
        return fileParametrs!!.fileUrl
    }

    override fun sendFile(message: ZangiMessage?) {
        super.sendFile(message)
    }
}
