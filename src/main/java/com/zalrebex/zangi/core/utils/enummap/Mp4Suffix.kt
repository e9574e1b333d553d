package com.zalrebex.zangi.core.utils.enummap

/**
 * Suffix that Mp4PathProvider adds to keys with no dot.
 */
object Mp4Suffix {
    val mp4Extension = ".mp4"
}
