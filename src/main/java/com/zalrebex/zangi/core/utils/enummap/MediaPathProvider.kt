/*
 * Contract for resolving media paths from a message or a key.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MediaPathProvider {
    fun getFilePath(message: ZangiMessage?): String
    fun getPath(key: String?): String
}
