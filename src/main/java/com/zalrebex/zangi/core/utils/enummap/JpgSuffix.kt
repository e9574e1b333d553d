/*
 * Suffix for JPEG image files.
 */
package com.zalrebex.zangi.core.utils.enummap

object JpgSuffix {
    val jpgExtension = ".jpg"
}
