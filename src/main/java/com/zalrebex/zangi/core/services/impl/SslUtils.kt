/*
 * Implements a trust manager that pins server certificates. A certificate in the chain must match
 * a SHA-1 fingerprint taken from ZangiWrapper.getUrlByType(S_S), and every certificate below it
 * must be valid and signed by its successor. bytesToHex produces the fingerprint as
 * colon-separated, uppercase hex pairs. The companion object builds an SSLContext around one
 * instance on first access, so sockets from its factory run checkServerTrusted.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateEncodingException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

class SslUtils : X509TrustManager {

    override fun checkClientTrusted(x509CertificateArray: Array<X509Certificate>?, s: String?) {
    }

    // Accepts the chain when one certificate's SHA-1 fingerprint equals the pinned value
    // and every certificate before it is signed by the certificate that follows it
    override fun checkServerTrusted(x509CertificateArray: Array<X509Certificate>?, s: String?) {
        if (x509CertificateArray == null) {
            throw RuntimeException("Chain is null")
        }
        // Returns on the first index that matches the pin and passes isSignedUpTo; other indices
        // are tried in order.
        for ((index, x509Certificate) in x509CertificateArray.withIndex()) {
            val str = try {
                val digest_sha1 = MessageDigest.getInstance("SHA-1")
                val digest_sha1_out = digest_sha1.digest(x509Certificate.encoded)
                bytesToHex(digest_sha1_out)
            } catch (ex: NoSuchAlgorithmException) {
                ex.printStackTrace()
                null
            } catch (ex: CertificateEncodingException) {
                ex.printStackTrace()
                null
            }

            // Read again for each certificate and compared as a formatted string.
            val cert = ZangiWrapper.getUrlByType(ApiMethod.S_S.ordinal)
            if (cert == str && isSignedUpTo(x509CertificateArray, index)) {
                return
            }
        }
        // Reached when no index passes, including for an empty chain.
        throw RuntimeException("Certificate pinning failure\n  Peer certificate chain:\n")
    }

    private fun isSignedUpTo(chain: Array<X509Certificate>, index: Int): Boolean {
        // Checks each link below index: index 2 verifies chain[0] by chain[1] and chain[1] by
        // chain[2]; index 0 checks only the validity dates of chain[0].
        for (i in 0 until index) {
            try {
                chain[i].checkValidity()
                // getBasicConstraints returns -1 for a non-CA certificate, so such an issuer
                // always fails here; at i = 2, the issuer needs a path length of at least 2.
                if (chain[i + 1].basicConstraints < i) {
                    return false
                }
                // Signature or key failures surface as GeneralSecurityException subclasses and
                // reject the link.
                chain[i].verify(chain[i + 1].publicKey)
            } catch (ex: GeneralSecurityException) {
                return false
            }
        }
        try {
            chain[index].checkValidity()
        } catch (ex: GeneralSecurityException) {
            return false
        }
        return true
    }

    override fun getAcceptedIssuers(): Array<X509Certificate>? {
        return null
    }

    /**
     * toHexString of a negative byte gives eight digits, so the last two are kept, and single
     * digits are padded: bytes 10 and -85 give "0A:AB".
     */
    fun bytesToHex(arr: ByteArray): String {
        val sb = StringBuilder(arr.size * 2)
        for (i in arr.indices) {
            var item = Integer.toHexString(arr[i].toInt())
            if (item.length == 1) {
                item = "0$item"
            }
            if (item.length > 2) {
                item = item.substring(item.length - 2, item.length)
            }
            sb.append(item.uppercase())
            if (i < arr.size - 1) {
                sb.append(':')
            }
        }
        return sb.toString()
    }

    companion object SslSocketFactoryHolder {
        /**
         * Lazy, so the context is created once, on first access, and shared afterwards.
         */
        val factory: SSLSocketFactory by lazy {
            val sc = SSLContext.getInstance("SSL")
            sc.init(null, arrayOf<TrustManager>(SslUtils()), SecureRandom())
            sc.socketFactory
        }
    }
}
