/*
 * Kinds of file worker events, each with an Int code the companion can map back to its constant.
 */
package com.zalrebex.zangi.core.FileWorker

enum class FileWorkerEventType constructor(val value: Int) {

    start(0),
    faild(1),
    faildPart(2),
    finish(3),
    firstPart(4),

    ;

    companion object : EnumCompanion<Int, FileWorkerEventType>(FileWorkerEventType.values().associateBy { it.value }) {
    }
}
