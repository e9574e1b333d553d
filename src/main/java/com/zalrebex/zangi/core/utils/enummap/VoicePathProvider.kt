/*
 * Resolves ".m4a" voice paths by message id or by a key under the voices subfolder.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class VoicePathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getSubFolder() = VoiceConstants.folderName

    override fun getPath(key: String?): String {

        if (key == null) return ""

        // Example: key "rec" gives getBasePath() + "/rec.m4a". Folders named by the key are
        // created first.
        var thisKey = if (key.contains(VoiceConstants.m4aExtension)) key else key + VoiceConstants.m4aExtension

        val basePath = getBasePath()
        createDirectories(thisKey)

        return basePath + "/" + thisKey
    }

    override fun getFilePath(message: ZangiMessage?): String {
        val msgId = message?.msgId ?: return ""

        // The hidden alias path is tried first. The incoming-directory fallback is returned
        // without an existence check.
        var filepath = StoragePaths.incomingDirHiddenAlias + msgId + VoiceConstants.m4aExtension

        if (!FileManager.fileExists(filepath)) {
            filepath = StoragePaths.incomingDir + msgId + VoiceConstants.m4aExtension
        }
        return filepath
    }
}
