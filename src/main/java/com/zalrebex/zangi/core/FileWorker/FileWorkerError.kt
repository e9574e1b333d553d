/*
 * Error codes a file worker reports. The companion maps each code's number back to its constant
 * for lookup.
 */
package com.zalrebex.zangi.core.FileWorker

enum class FileWorkerError(val value: Int) {
    none(0),
    lngth(1),
    filePath(2),
    premium(3),
    unnormalUser(4),
    close(5),
    cunt(6),
    request(7),
    notFound(8),
    encrypt(9),
    decrypt(10);

    companion object: EnumCompanion<Int, FileWorkerError>(values().associateBy(FileWorkerError::value))
}
