/*
 * Turns a key into a ".JPEG" file name in the hidden incoming alias directory. getFilePath is not
 * supported and returns "".
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class JpegPathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getPath(key: String?): String {
        if (key == null) return ""

        // Only the text before the first dot is kept, and then ".JPEG" is appended. Example:
        // "photo.jpg" becomes "photo.JPEG".
        val tmpKey = key.split(".")
        var thisKey = key

        if (tmpKey.count() > 0) {
            thisKey = tmpKey[0]
        }

        thisKey = if (thisKey.contains(UpperJpegSuffix.upperJpegExtension)) thisKey else thisKey + UpperJpegSuffix.upperJpegExtension

        return StoragePaths.incomingDirHiddenAlias + thisKey
    }

    override fun getFilePath(message: ZangiMessage?) = ""
}
