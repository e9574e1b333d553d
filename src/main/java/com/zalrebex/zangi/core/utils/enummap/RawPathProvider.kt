/*
 * Prefixes a key unchanged with the hidden incoming alias directory. A null key gives "", and
 * getFilePath always returns "".
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.StoragePaths

class RawPathProvider : MediaPathBuilder(), MediaPathProvider {
    override fun getPath(key: String?): String {
        return if (key != null) StoragePaths.incomingDirHiddenAlias + key else ""
    }

    override fun getFilePath(message: ZangiMessage?) = ""
}
