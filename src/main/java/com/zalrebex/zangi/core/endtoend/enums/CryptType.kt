package com.zalrebex.zangi.core.endtoend.enums

/**
 * End-to-end state of a message; its ordinal is stored in the message's e2e_encrypt_info column.
 */
enum class CryptType {
    /**
     * Ordinals are stored with messages. New states may only go at the end, or saved messages are
     * misread.
     */
    NEED_TO_ENCRYPT,
    NEED_TO_ENCRYPT_TWICE,
    MANY_ATTEMPTS_TO_ENCRYPT,
    ENCRYPTED_OK,
    DO_NOT_ENCRYPT,
    NEED_TO_DECRYPT,
    DECRYPTED_OK,
    DO_NOT_DECRYPT
}
