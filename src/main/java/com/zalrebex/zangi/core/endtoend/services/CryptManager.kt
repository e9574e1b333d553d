package com.zalrebex.zangi.core.endtoend.services

import android.content.Context
import android.util.Base64
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.End2EndSubscriptionDao
import com.zalrebex.zangi.core.dataaccess.dao.SecurityKeyDAO
import com.zalrebex.zangi.core.endtoend.SecurityKey
import com.zalrebex.zangi.core.endtoend.SendKeys
import com.zalrebex.zangi.core.endtoend.SendKeysJson
import com.zalrebex.zangi.core.endtoend.UserSecurityKeys
import com.zalrebex.zangi.core.endtoend.UserSubscription
import com.zalrebex.zangi.core.endtoend.enums.CryptSubscriptionStatus
import com.zalrebex.zangi.core.endtoend.enums.MessageField
import com.zalrebex.zangi.core.endtoend.enums.UserE2EInfo
import com.zalrebex.zangi.core.model.http.ServiceResultEnum
import com.zalrebex.zangi.core.services.impl.HttpRequestService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.io.File
import java.util.TreeMap
import java.util.concurrent.Executors

/**
 * Marker text for a message that could not be processed.
 */
var BAD_MESSAGE = "BAD"

/**
 * End-to-end encryption over the native engine's session calls (ZangiWrapper). The user's own
 * key set is made once by the engine (CreateKeys), kept in preferences, handed to the engine
 * (SetKeys) and its public part uploaded to the key server. A session with a contact is made from
 * the contact's public keys on the key server (CreatSession when sending, receivingSession when a
 * message arrives before one exists) and kept as the contact's row of security_key, whose
 * oKeyPublic holds the contact's identity key. Text fields travel as Base64 of their cipher
 * bytes, byte fields (thumbnail, file) as cipher bytes.
 */
object CryptManager : ICryptManager {
    private val TAG = CryptManager::class.java.simpleName
    private const val PREFS = "crypt_keys"
    private const val DEVICE_ID = 1
    /** Cipher type given to the engine for a text field and for a byte field. */
    private const val TEXT_TYPE = 0
    private const val BYTES_TYPE = 1

    private val executor = Executors.newSingleThreadExecutor()
    private val resets = HashMap<String, Boolean>()
    private var userKeys: UserSecurityKeys? = null
    private var managerUser: String? = null
    private var storagePermission: Boolean? = null
    private var registerAgainAfterAddKeys = false

    private val context: Context get() = MainApplication.context
    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val securityKeys: SecurityKeyDAO get() = SecurityKeyDAO(context)
    private val subscriptions: End2EndSubscriptionDao get() = End2EndSubscriptionDao(context)

    /**
     * Encrypts the fields for toNumber on a background thread and hands the callback the message
     * id, whether the contact takes E2E, the contact and the fields, encrypted when the contact
     * does. The one caller passes isEncryption false; it is not read.
     */
    override fun encrypt(isEncryption: Boolean, msgId: String, toNumber: String, encryptionList: TreeMap<MessageField, Any>,
                         callback: (String, UserE2EInfo, String, TreeMap<MessageField, Any>, SendKeysJson?) -> Unit) {
        executor.execute {
            val keys = ownKeys()
            if (keys == null) {
                callback(msgId, UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK, toNumber, encryptionList, null)
                return@execute
            }
            var json: SendKeysJson? = null
            var key = securityKeys.getSecurityKey(toNumber)
            if (key == null) {
                val result = try {
                    HttpRequestService.getInstance().getCryptKey(toNumber)
                } catch (e: Exception) {
                    Logger.error(TAG, e.message)
                    null
                }
                if (result == null || result.status == ServiceResultEnum.FAILED) {
                    callback(msgId, UserE2EInfo.CAN_NOT_GET_USER_INFO_REQ_NOK, toNumber, encryptionList, null)
                    return@execute
                }
                json = result.body
                if (json == null || json.identityKeyPublic.isNullOrEmpty()) {
                    setCryptSubscription(toNumber, CryptSubscriptionStatus.OFF)
                    callback(msgId, UserE2EInfo.USER_NOT_SUPPORT_E2E, toNumber, encryptionList, json)
                    return@execute
                }
                val peer = toSendKeys(json)
                val record = ZangiWrapper.CreatSession(toNumber, keys, peer)
                if (record == null) {
                    callback(msgId, UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT, toNumber, encryptionList, json)
                    return@execute
                }
                key = SecurityKey(toNumber, record.size, peer.identityKeyPublic, record)
                securityKeys.setSecurityKey(key)
                setCryptSubscription(toNumber, CryptSubscriptionStatus.ON)
            }
            val encrypted = TreeMap<MessageField, Any>()
            for ((field, value) in encryptionList) {
                val out: Any? = when (value) {
                    is String -> encryptText(value, toNumber, key)
                    is ByteArray -> encryptBytes(value, toNumber, key)
                    else -> value
                }
                if (out == null) {
                    callback(msgId, UserE2EInfo.USER_SUPPORT_E2E_BAD_CRYPT, toNumber, encryptionList, json)
                    return@execute
                }
                encrypted[field] = out
            }
            callback(msgId, UserE2EInfo.USER_SUPPORT_E2E, toNumber, encrypted, json)
        }
    }

    /**
     * Decrypts the fields a contact sent. Fields of a message sent without a key (isExistKey other
     * than 1) come back as they are. After the contact reset its session (isReset) the stored
     * session is made again. Null when a field does not decrypt or no session can be made.
     */
    override fun decrypt(msgId: String, contactNumber: String, decryptionList: TreeMap<MessageField, Any>, isExistKey: Int, isReset: Boolean): TreeMap<MessageField, Any>? {
        if (isExistKey != 1) return decryptionList
        val keys = ownKeys() ?: return null
        if (isReset) securityKeys.deleteSecurityKey(contactNumber)
        val key = securityKeys.getSecurityKey(contactNumber) ?: receivingSession(contactNumber, keys) ?: return null
        val decrypted = TreeMap<MessageField, Any>()
        for ((field, entry) in decryptionList) {
            // the Java caller puts absent fields in as null
            val value: Any? = entry
            val out: Any? = when (value) {
                null -> continue
                is String -> if (value.isEmpty()) value else decode(value)?.let { decryptBytes(it, TEXT_TYPE, contactNumber, key, keys) }?.toString(Charsets.UTF_8)
                is ByteArray -> decryptBytes(value, BYTES_TYPE, contactNumber, key, keys)
                else -> value
            }
            decrypted[field] = out ?: return null
        }
        return decrypted
    }

    /** One text for a contact, with the stored session; not encrypted when there is none. */
    fun encryptString(text: String, length: Int, number: String?): CryptResponse {
        val response = CryptResponse()
        val key = if (number == null || ownKeys() == null) null else securityKeys.getSecurityKey(number)
        response.dataString = if (key == null) null else encryptText(text.substring(0, length), number!!, key)
        response.isEncryption = response.dataString != null
        return response
    }

    /** File bytes for a contact, with the stored session; not encrypted when there is none. */
    fun encryptData(data: ByteArray, size: Int, number: String?): CryptResponse {
        val response = CryptResponse()
        val key = if (number == null || ownKeys() == null) null else securityKeys.getSecurityKey(number)
        response.data = if (key == null) null else encryptBytes(data.copyOf(size), number!!, key)
        response.isEncryption = response.data != null
        return response
    }

    /**
     * File bytes from a contact. Not encrypted (the bytes are used as they are) when there is no
     * session to read them with; encrypted with null data when they do not decrypt.
     */
    fun decryptData(data: ByteArray?, number: String?, isReset: Boolean): CryptResponse {
        val response = CryptResponse()
        val keys = ownKeys()
        if (data == null || number == null || keys == null) {
            response.isEncryption = false
            return response
        }
        if (isReset) securityKeys.deleteSecurityKey(number)
        val key = securityKeys.getSecurityKey(number) ?: receivingSession(number, keys)
        if (key == null) {
            response.isEncryption = false
            return response
        }
        response.isReset = isReset
        response.data = decryptBytes(data, BYTES_TYPE, number, key, keys)
        return response
    }

    fun isEncryptionKeyExist(number: String?): Boolean = number != null && securityKeys.getSecurityKey(number) != null

    override fun setCryptSubscription(number: String, status: CryptSubscriptionStatus) {
        val subscription = UserSubscription()
        subscription.username = number
        subscription.statusInt = status.value
        subscriptions.setUserSubscription(subscription)
    }

    override fun getCryptSubscription(number: String): CryptSubscriptionStatus {
        val status = subscriptions.getUserSubscription(number)?.statusInt
        return if (status == CryptSubscriptionStatus.ON.value) CryptSubscriptionStatus.ON else CryptSubscriptionStatus.OFF
    }

    /** A number whose keys the key server has takes E2E; one it has none for does not. */
    override fun requestUserSubscriptionStatusFromServer(numbers: List<String>) {
        executor.execute {
            for (number in numbers) {
                val result = try {
                    HttpRequestService.getInstance().getCryptKey(number)
                } catch (e: Exception) {
                    Logger.error(TAG, e.message)
                    null
                }
                if (result == null || result.status == ServiceResultEnum.FAILED) continue
                val supports = !result.body?.identityKeyPublic.isNullOrEmpty()
                setCryptSubscription(number, if (supports) CryptSubscriptionStatus.ON else CryptSubscriptionStatus.OFF)
            }
        }
    }

    /** A delivery or seen report tells whether the contact's client takes E2E. */
    fun changeEncryptionState(isE2e: Boolean, number: String) {
        val status = if (isE2e) CryptSubscriptionStatus.ON else CryptSubscriptionStatus.OFF
        if (getCryptSubscription(number) == status) return
        setCryptSubscription(number, status)
        if (!isE2e) securityKeys.deleteSecurityKey(number)
    }

    override fun deleteSecurityKey(number: String?) {
        securityKeys.deleteSecurityKey(number)
    }

    override fun deleteMyKeys() {
        synchronized(this) {
            prefs().edit().clear().apply()
            userKeys = null
            managerUser = null
        }
    }

    /** Makes the user's keys if there are none and uploads their public part to the key server. */
    override fun addKeysToServer() {
        executor.execute {
            val keys = ownKeys() ?: return@execute
            val result = try {
                HttpRequestService.getInstance().addCryptKey(encode(keys.identityKeyPublic), encode(keys.signedKeyPublic),
                    encode(keys.signedPreKeySignature), encode(keys.sessionKeyPublic), keys.signedPreKeyId, keys.sessionPreKeyId, keys.registrationId)
            } catch (e: Exception) {
                Logger.error(TAG, e.message)
                null
            }
            if (result != null && result.status != ServiceResultEnum.FAILED && result.body == true) {
                prefs().edit().putBoolean("sent", true).apply()
                if (registerAgainAfterAddKeys) {
                    registerAgainAfterAddKeys = false
                    ZangiEngine.getInstance().getPresenceService().reconnect()
                }
            }
        }
    }

    fun isSentKeysToServer(): Boolean = prefs().getBoolean("sent", false)

    /** After the keys are uploaded, connect to the server again (messages were refused before). */
    fun setRegisterToServerAgainAfterAddKeys(value: Boolean) {
        registerAgainAfterAddKeys = value
    }

    /** Whether the contact's session was reset here, so the contact must be told. */
    fun getResset(number: String?): Boolean = synchronized(resets) { resets[number] == true }

    fun setReset(value: Boolean, number: String?) {
        if (number == null) return
        synchronized(resets) { resets[number] = value }
    }

    /** Whether the engine's key store folder can be written; checked once until reset. */
    fun isStoragePermission(): Boolean {
        var permission = storagePermission
        if (permission == null) {
            val dir = storeDir()
            permission = (dir.isDirectory || dir.mkdirs()) && dir.canWrite()
            storagePermission = permission
        }
        return permission
    }

    fun ressetIsStoragePermission() {
        storagePermission = null
    }

    private fun storeDir() = File(context.filesDir, "crypt")

    /** The user's key set, made by the engine the first time, and the engine's manager started for the user. */
    @Synchronized
    private fun ownKeys(): UserSecurityKeys? {
        val user = UserProfileHelper.getUsername()
        var keys = userKeys ?: loadKeys()
        if (keys == null) {
            keys = UserSecurityKeys()
            ZangiWrapper.CreateKeys(keys)
            if (keys.identityKeyPublic == null || keys.identityKeyPrivate == null) {
                Logger.error(TAG, "the engine made no keys")
                return null
            }
            saveKeys(keys)
        }
        if (userKeys !== keys || managerUser != user) {
            if (!isStoragePermission()) return null
            ZangiWrapper.InitManager(storeDir().absolutePath, DEVICE_ID, user)
            ZangiWrapper.SetKeys(keys)
            managerUser = user
        }
        userKeys = keys
        return keys
    }

    /** A session with a contact from the contact's keys on the key server, stored for later messages. */
    private fun receivingSession(number: String, keys: UserSecurityKeys): SecurityKey? {
        val result = try {
            HttpRequestService.getInstance().getCryptKey(number)
        } catch (e: Exception) {
            Logger.error(TAG, e.message)
            null
        }
        val json = result?.body
        if (result == null || result.status == ServiceResultEnum.FAILED || json == null || json.identityKeyPublic.isNullOrEmpty()) return null
        val peer = toSendKeys(json)
        val key = ZangiWrapper.receivingSession(number, peer.identityKeyPublic, peer.sessionKeyPublic, peer.signedKeyPublic, keys) ?: return null
        key.setKeyID(number)
        if (key.getOKeyPublic() == null) key.setOKeyPublic(peer.identityKeyPublic)
        securityKeys.setSecurityKey(key)
        setReset(true, number)
        return key
    }

    private fun encryptText(text: String, number: String, key: SecurityKey): String? {
        val out = cipherBytes(ZangiWrapper.encryptMassage(text, DEVICE_ID, number, key.getOKeyPublic(), TEXT_TYPE)) ?: return null
        return Base64.encodeToString(out, Base64.NO_WRAP)
    }

    private fun encryptBytes(data: ByteArray, number: String, key: SecurityKey): ByteArray? =
        cipherBytes(ZangiWrapper.encryptMassageWithByteArray(data, DEVICE_ID, number, key.getOKeyPublic(), BYTES_TYPE))

    private fun decryptBytes(data: ByteArray, type: Int, number: String, key: SecurityKey, keys: UserSecurityKeys): ByteArray? =
        cipherBytes(ZangiWrapper.decryptMassage(data, type, number, key.getOKeyPublic(), DEVICE_ID, keys))

    /** The engine hands its result back as bytes or as text. */
    private fun cipherBytes(result: Any?): ByteArray? = when (result) {
        is ByteArray -> result
        is String -> result.toByteArray(Charsets.UTF_8)
        else -> null
    }

    private fun toSendKeys(json: SendKeysJson): SendKeys {
        val keys = SendKeys()
        keys.identityKeyPublic = decode(json.identityKeyPublic)
        keys.signedKeyPublic = decode(json.signedKeyPublic)
        keys.signedPreKeySignature = decode(json.signedPreKeySignature)
        keys.sessionKeyPublic = decode(json.sessionKeyPublic)
        keys.signedPreKeyId = json.signedPreKeyId
        keys.sessionPreKeyId = json.sessionPreKeyId
        keys.registrationId = json.registrationId
        return keys
    }

    private fun loadKeys(): UserSecurityKeys? {
        val p = prefs()
        val identityPublic = p.getString("identityKeyPublic", null) ?: return null
        val keys = UserSecurityKeys()
        keys.identityKeyPublic = decode(identityPublic)
        keys.identityKeyPrivate = decode(p.getString("identityKeyPrivate", null))
        keys.signedKeyPublic = decode(p.getString("signedKeyPublic", null))
        keys.signedKeyPrivate = decode(p.getString("signedKeyPrivate", null))
        keys.signedPreKeySignature = decode(p.getString("signedPreKeySignature", null))
        keys.sessionKeyPublic = decode(p.getString("sessionKeyPublic", null))
        keys.sessionKeyPrivate = decode(p.getString("sessionKeyPrivate", null))
        keys.signedPreKeyId = p.getInt("signedPreKeyId", 0)
        keys.sessionPreKeyId = p.getInt("sessionPreKeyId", 0)
        keys.registrationId = p.getInt("registrationId", 0)
        return keys
    }

    private fun saveKeys(keys: UserSecurityKeys) {
        prefs().edit()
            .putString("identityKeyPublic", encode(keys.identityKeyPublic))
            .putString("identityKeyPrivate", encode(keys.identityKeyPrivate))
            .putString("signedKeyPublic", encode(keys.signedKeyPublic))
            .putString("signedKeyPrivate", encode(keys.signedKeyPrivate))
            .putString("signedPreKeySignature", encode(keys.signedPreKeySignature))
            .putString("sessionKeyPublic", encode(keys.sessionKeyPublic))
            .putString("sessionKeyPrivate", encode(keys.sessionKeyPrivate))
            .putInt("signedPreKeyId", keys.signedPreKeyId)
            .putInt("sessionPreKeyId", keys.sessionPreKeyId)
            .putInt("registrationId", keys.registrationId)
            .putBoolean("sent", false)
            .apply()
    }

    private fun encode(bytes: ByteArray?): String = if (bytes == null) "" else Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** Null for empty text or text that is not Base64. */
    private fun decode(text: String?): ByteArray? = try {
        if (text.isNullOrEmpty()) null else Base64.decode(text, Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        null
    }
}
