/*
 * Subfolder name for thumbnail images.
 */
package com.zalrebex.zangi.core.utils.enummap

object ThumbnailFolder {
    val folderName = "thumbnail"
}
