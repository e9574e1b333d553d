/*
 * Contract for per-contact encryption of message fields and for E2E subscription state. encrypt
 * answers through its callback, while decrypt returns the map itself. In CryptManager, encrypt's
 * second string is the message id. decrypt's Int means the sender used a key only when it is 1,
 * and its Boolean first drops the stored session.
 */
package com.zalrebex.zangi.core.endtoend.services

import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import java.util.TreeMap

interface ICryptManager {
    fun encrypt(isEncryption: Boolean, fromNumber: String, toNumber: String, encryptionList: TreeMap<MessageField, Any>, callback: (String, UserE2EInfo, String, TreeMap<MessageField, Any>, SendKeysJson?) -> Unit)
    /**
     * Unlike encrypt, this returns the processed field map directly, or null when it cannot be
     * decrypted.
     */
    fun decrypt(userNumber: String, contactNumber: String, decryptionList: TreeMap<MessageField, Any>, msgId: Int, shouldVibrate: Boolean): TreeMap<MessageField, Any>?
    fun setCryptSubscription(number: String, status: CryptSubscriptionStatus)
    fun getCryptSubscription(number: String): CryptSubscriptionStatus
    fun requestUserSubscriptionStatusFromServer(numbers: List<String>)
    fun deleteSecurityKey(number: String?)
    fun deleteMyKeys()
    fun addKeysToServer()
}
