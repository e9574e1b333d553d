/*
 * Lifecycle states of a file worker, each with a fixed Int code that the companion can look up.
 */
package com.zalrebex.zangi.core.FileWorker

enum class FileWorkerState constructor(val value: Int) {

    none(0),
    readyForDownload(1),
    encrypted(2),
    inProgress(3),
    faild(4),
    cancel(5),
    finish(6),
    saved(7),

    ;

    companion object : EnumCompanion<Int, FileWorkerState>(FileWorkerState.values().associateBy { it.value }) {
    }
}
