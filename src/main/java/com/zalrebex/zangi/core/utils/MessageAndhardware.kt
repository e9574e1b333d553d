package com.zalrebex.zangi.core.utils

/**
 * Names of the signed-in account's own files, and the plain jids older versions stored with a
 * domain. Each account gets its own database and custom background: the base name followed by the
 * account id; with no account signed in the base name stays as it is.
 */
object MessageAndhardware {

    @JvmStatic
    fun getName(baseName: String): String {
        val userId = PhoneUtils.getCurrentRegisteredUserId()
        // The id is appended as it is: base name "db" with id 37477123456 gives "db37477123456";
        // signed out, every account shares "db".
        return if (userId.isNullOrEmpty()) baseName else baseName + userId
    }

    /** "37477123456@host/resource" gives "37477123456", the jid chats are kept under. */
    @JvmStatic
    fun getIdentityDisplayName(jid: String): String {
        // A jid without '@' or '/' comes back unchanged, and null gives null.
        return PhoneUtils.stripDomainSuffix(jid)
    }
}
