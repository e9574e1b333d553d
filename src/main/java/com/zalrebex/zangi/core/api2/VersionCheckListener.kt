/*
 * Callbacks for a finished version check, carrying the version string, and for a finished
 * download.
 */
package com.zalrebex.zangi.core.api2

interface VersionCheckListener {
    fun versionCheckFinished(version: String)

    fun downloadCompeted()
}
