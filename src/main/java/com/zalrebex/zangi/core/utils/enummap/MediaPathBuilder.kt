/*
 * Base for the media path providers: it supplies a base folder, optionally with a subfolder, and
 * creates folders for keys. The base folder is created when the object is constructed.
 */
package com.zalrebex.zangi.core.utils.enummap

import com.zalrebex.zangi.core.extensions.count
import com.zalrebex.zangi.core.file.FileManager
import com.zalrebex.zangi.core.services.impl.StoragePaths

open class MediaPathBuilder {

    /**
     * Runs during construction, so a subclass's getSubFolder override is called before the
     * subclass's own fields are set.
     */
    init {
        initDirectories()
    }

    private fun initDirectories() {
        val dir = getBasePath()
        if (!FileManager.fileExists(dir)) {
            FileManager.createDirs(dir)
        }
    }

    open fun getPath(key: String?): String {
        if (key == null) return ""

        createDirectories(key)

        // No separator is inserted here, so the key is appended directly after the base path.
        return getBasePath() + key
    }

    open fun getSubFolder() = ""

    fun getBasePath() = if (getSubFolder() != "") StoragePaths.incomingDirHiddenAlias + getSubFolder() + "/" else StoragePaths.incomingDirHiddenAlias

    /**
     * Splits the key on "/" and creates every component except the last as nested folders under
     * the base path. Example: "a/b/c.gif" creates base + "/a" and then base + "/a/b". A key
     * without "/" creates nothing.
     */
    fun createDirectories(key: String) {

        val components = key.split("/")

        var filePath = getBasePath()
        val lastDirIndex = components.count() - 1

        for (idx in 0..components.count()) {
            if (idx == lastDirIndex) {
                break
            }

            filePath += "/" + components[idx]
            if (!FileManager.fileExists(filePath)) {
                FileManager.createDirs(filePath)
            }
        }
    }
}
