/*
 * Plain mutable holder for a bucket, an id, optional URLs and two integer fields.
 */
package com.zalrebex.zangi.core.wrapper

class TransferFilePathsInfo {
    var bucket: String? = null
    var id: String? = null
    var urls: Array<String>? = null
    var method: Int = 0
    var urlCount: Int = 0
}
