/*
 * Suffix and subfolder name for video files.
 */
package com.zalrebex.zangi.core.utils.enummap

object VideoConstants {
    val mp4Extension = ".mp4"
    val folderName = "videos"
}
