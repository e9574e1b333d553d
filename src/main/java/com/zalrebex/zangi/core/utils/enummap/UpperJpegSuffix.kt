/*
 * Upper-case JPEG file suffix.
 */
package com.zalrebex.zangi.core.utils.enummap

object UpperJpegSuffix {
    val upperJpegExtension = ".JPEG"
}
