/*
 * Gives a message's ".jpg" image path, named by msgId. It prefers the hidden alias directory.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class ImagePathProvider : MediaPathBuilder(), MediaPathProvider {

    override fun getFilePath(message: ZangiMessage?): String {
        val msgId = message?.msgId ?: return ""

        var filepath = StoragePaths.incomingDirHiddenAlias + msgId + JpgSuffix.jpgExtension

        // The fallback to the incoming directory is returned without checking that the file exists
        // there.
        if (!FileManager.fileExists(filepath)) {
            filepath = StoragePaths.incomingDir + msgId + JpgSuffix.jpgExtension
        }
        return filepath
    }

}
