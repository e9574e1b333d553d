/*
 * Folder names and suffix for temporary GIF files.
 */
package com.zalrebex.zangi.core.utils.enummap

object GifTempConstants {
    val animationsFolder = "animations"
    val tempFolder = "temp"
    val gifExtension = ".gif"
}
