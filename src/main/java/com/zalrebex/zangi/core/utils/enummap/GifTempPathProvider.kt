/*
 * Maps a message's extra field, or a raw key, to a ".gif" file under the animations/temp subfolder
 * of the hidden incoming alias directory. Keys that resolve outside that folder give "".
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import java.io.File

class GifTempPathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getSubFolder() =
            GifTempConstants.animationsFolder + "/" + GifTempConstants.tempFolder

    override fun getFilePath(message: ZangiMessage?): String {
        val key = message?.extra ?: return ""

        if (key == "") return ""

        return getPath(key)
    }


    override fun getPath(key: String?): String {
        if (key == null) return ""

        // Example: key "abc" gives getBasePath() + "/abc.gif". A key that already contains ".gif"
        // is kept as is.
        val thisKey =
                if (key.contains(GifTempConstants.gifExtension)) key else key + GifTempConstants.gifExtension

        if (!isWithin(getBasePath(), getBasePath() + "/" + thisKey)) return ""

        createDirectories(thisKey)

        return getBasePath() + "/" + thisKey
    }

    private fun isWithin(base: String, path: String): Boolean {
        val baseDir = File(base).canonicalFile
        val target = File(path).canonicalFile
        return target.path.startsWith(baseDir.path + File.separator)
    }
}
