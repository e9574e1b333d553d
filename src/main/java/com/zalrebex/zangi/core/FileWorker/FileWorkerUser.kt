/*
 * A transfer user's id, bucket and remote path. isNormalUser is true when either email or number
 * is non-empty.
 */
package com.zalrebex.zangi.core.FileWorker

class FileWorkerUser {
    lateinit var id: String
    lateinit var bucket: String
    lateinit var remotePath: String
    var email: String? = null
    var number: String? = null

    val isNormalUser: Boolean
        get() {
            return !this.email.isNullOrEmpty() || !this.number.isNullOrEmpty()
        }
}
