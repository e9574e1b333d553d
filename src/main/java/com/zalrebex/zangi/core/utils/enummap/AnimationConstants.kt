/*
 * Subfolder name and file suffix for animation files.
 */
package com.zalrebex.zangi.core.utils.enummap

object AnimationConstants {
    val folderName = "animations"
    val gifExtension = ".gif"
}
