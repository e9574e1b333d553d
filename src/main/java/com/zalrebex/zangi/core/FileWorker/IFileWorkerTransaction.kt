/*
 * Contract for a file-worker transaction: an id, current and maximum transaction counts, and a
 * start call.
 */
package com.zalrebex.zangi.core.FileWorker

interface IFileWorkerTransaction {
    val id: String
    val transactionsCount: Int
    val maxTransactionsCount: Int
    fun allreadyInTransactionsCount(): Int
    fun startTransaction()
}
