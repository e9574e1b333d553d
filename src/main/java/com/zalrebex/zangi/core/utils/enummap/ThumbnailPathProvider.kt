/*
 * Forms ".jpg" thumbnail paths in the temp directory. The thumbnail subfolder only decides which
 * base folder is created at construction.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths
import java.io.File

class ThumbnailPathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getSubFolder() = ThumbnailFolder.folderName

    override fun getPath(key: String?): String {
        // Only the part after the last "/" is kept. Example: "x/y/abc" gives tempDir + "abc.jpg".
        val thisKey = key?.split("/")?.last()
        return StoragePaths.tempDir + thisKey + ".jpg"
    }

    override fun getFilePath(message: ZangiMessage?): String {

        if (message == null) return ""

        // The name comes from rel for thumbnail messages, from extra for GIFs, and from msgId for
        // everything else.
        val path = when {
            message.isThumbnailMessage -> {
                val key = message.rel
                StoragePaths.tempDir + key + ".jpg"
            }

            message.isGif() -> {
                val key = message.extra
                StoragePaths.tempDir + key + ".jpg"
            }

            else -> {
                val key = message.msgId
                StoragePaths.tempDir + key + ".jpg"
            }
        }

        // Paths that resolve outside the temp directory return "".
        return if (isWithin(StoragePaths.tempDir, path)) path else ""
    }

    private fun isWithin(base: String, path: String): Boolean {
        val baseDir = File(base).canonicalFile
        val target = File(path).canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }
}
