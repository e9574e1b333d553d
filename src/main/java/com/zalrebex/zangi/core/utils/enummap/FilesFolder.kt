/*
 * Subfolder name for generic attached files.
 */
package com.zalrebex.zangi.core.utils.enummap

object FilesFolder {
    val folderName = "files"
}
