/*
 * Named upload size tiers, each carrying a fixed integer value.
 */
package com.zalrebex.zangi.core.FileWorker

enum class FileUploadSize(val value: Int) {

    oneMb(2),
    tenMb(10),
    fiftyMB(50),
    fiveHundredMB(500),
    max(501)
}
