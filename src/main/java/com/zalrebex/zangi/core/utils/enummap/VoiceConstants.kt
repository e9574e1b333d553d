/*
 * Suffix and subfolder name for voice recordings.
 */
package com.zalrebex.zangi.core.utils.enummap

object VoiceConstants {
    val m4aExtension = ".m4a"
    val folderName = "voices"
}
