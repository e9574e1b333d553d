/*
 * The controller's record for each worker: the slots granted now and the transactions that remain.
 */
package com.zalrebex.zangi.core.FileWorker

class FileWorkerTransactionModel {
    lateinit var worker: IFileWorkerTransaction

    var usedTransactionsCount: Int = 0
    var allTransactionsCount: Int = 0
}
