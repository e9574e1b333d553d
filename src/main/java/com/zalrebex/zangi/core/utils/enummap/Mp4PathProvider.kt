/*
 * Forms ".mp4" file paths in the hidden incoming alias directory. getFilePath always returns "".
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class Mp4PathProvider : MediaPathBuilder(), MediaPathProvider {
    override fun getPath(key: String?): String {
        if (key == null) return ""

        val tmpKey = key.split(".")
        var thisKey = key

        // ".mp4" is appended only when the key has no dot and does not contain ".mp4". Example:
        // "clip" becomes "clip.mp4", while "clip.mov" is left as it is.
        if (tmpKey.count() < 2 && !key.contains(Mp4Suffix.mp4Extension)) {
            thisKey = key + Mp4Suffix.mp4Extension
        }

        return StoragePaths.incomingDirHiddenAlias + thisKey
    }

    override fun getFilePath(message: ZangiMessage?) = ""
}
