/*
 * Result of a CryptManager call: ciphertext as text or bytes, plus flags.
 */
package com.zalrebex.zangi.core.endtoend.services

class CryptResponse {
    var dataString: String? = null
    var data: ByteArray? = null
    var isEncryption = true
    var isReset = false
}
