/*
 * Resolves ".mp4" video paths either by message id or by a key under the videos subfolder.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class VideoPathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getSubFolder() = VideoConstants.folderName

    override fun getFilePath(message: ZangiMessage?): String {
        val msgId = message?.msgId ?: return ""

        // The hidden alias path is tried first. The incoming-directory fallback is returned
        // without an existence check.
        var filepath = StoragePaths.incomingDirHiddenAlias + msgId + VideoConstants.mp4Extension

        if (!FileManager.fileExists(filepath)) {
            filepath = StoragePaths.incomingDir + msgId + VideoConstants.mp4Extension
        }
        return filepath
    }

    override fun getPath(key: String?): String {
        if (key == null) return ""

        // ".mp4" is added unless the key already contains it. Folders for the key are created
        // before the path is returned. Example: "v/clip" creates base + "/v" and returns base +
        // "/v/clip.mp4".
        val thisKey =
                if (key.contains(VideoConstants.mp4Extension)) key else key + VideoConstants.mp4Extension

        createDirectories(thisKey)

        return getBasePath() + "/" + thisKey
    }
}
