package com.zalrebex.zangi.core.utils

import com.zalrebex.zangi.core.services.impl.StoragePaths

/** Folders of the user's own media. */
object StorageUtils {

    /** The profile photos and videos folder (the hidden incoming folder), without a trailing slash. */
    @JvmStatic
    fun getProfileMediaPath(): String? {
        // trimEnd drops every trailing slash, so "x//" gives "x".
        return StoragePaths.incomingDirHidden.trimEnd('/')
    }
}
