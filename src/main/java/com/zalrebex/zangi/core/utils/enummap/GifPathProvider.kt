/*
 * Resolves paths of GIF files in the animations directory. The name comes from a message's extra
 * field or from a caller-supplied key. Any path whose canonical form leaves the animations
 * directory yields "".
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File
import java.io.IOException

class GifPathProvider : MediaPathBuilder(), MediaPathProvider {

    /**
     * Creates the animations directory when it is missing. An IOException is only printed, and the
     * path is returned anyway.
     */
    private fun getGifDirectoryPath(): String {
        val sdDir = File(StoragePaths.animationsDir)
        if (!sdDir.exists()) {
            try {
                sdDir.mkdirs()
                sdDir.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return sdDir.absolutePath
    }

    override fun getSubFolder() = AnimationConstants.folderName

    override fun getFilePath(message: ZangiMessage?): String {
        // When the given message has no extra, the name comes from the stored message with the
        // same msgId. If that has none either, the result is "".
        var gifFileName = message?.extra
        val msgId = message?.msgId
        if (gifFileName == null) {
            gifFileName = ZangiEngine.getInstance().transportService.getMessageById(msgId)?.extra ?: return ""
        }

        val gifDirectoryPath = getGifDirectoryPath()
        val path = gifDirectoryPath + "/" + gifFileName + AnimationConstants.gifExtension
        if (!isWithin(gifDirectoryPath, path)) return ""
        return path
    }

    private fun isWithin(base: String, path: String): Boolean {
        val baseDir = File(base).canonicalFile
        val target = File(path).canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }

    override fun getPath(key: String?): String {
        if (key == null) return ""


        // The ".gif" suffix is added only when the key does not already contain it somewhere.
        val thisKey = if (key.contains(AnimationConstants.gifExtension)) key else key + AnimationConstants.gifExtension

        if (!isWithin(getGifDirectoryPath(), getGifDirectoryPath() + "/" + thisKey)) return ""

        // Intermediate key folders are created under getBasePath(), which is built from
        // StoragePaths.incomingDirHiddenAlias. The returned path, however, sits under
        // StoragePaths.animationsDir.
        createDirectories(thisKey)

        return getGifDirectoryPath() + "/" + thisKey
    }
}
