/*
 * Exception whose equality and hash code depend only on its message. Each read of a companion
 * property builds a new instance, so compare these errors with equals, not by identity.
 */
package com.zalrebex.zangi.socios.errors

class ImageVideoSaverError(val errorMessage: String) : Exception(errorMessage) {

    override fun equals(other: Any?) = other is ImageVideoSaverError && errorMessage == other.errorMessage

    override fun hashCode() = errorMessage.hashCode()

    companion object {
        val fileUrlError: ImageVideoSaverError
            get() = ImageVideoSaverError("can't get image from file url")

        val parseError: ImageVideoSaverError
            get() = ImageVideoSaverError("can't parse image to data")

        val pathError: ImageVideoSaverError
            get() = ImageVideoSaverError("can't get image from path")
    }
}
