package com.zalrebex.zangi.core.endtoend.enums

/**
 * Whether a number has end-to-end encryption on; value is kept in the end_to_end_subscription
 * table.
 */
enum class CryptSubscriptionStatus(val value: Int) {
    /**
     * These numbers are stored in the table, so existing values must not be renumbered.
     */
    OFF(0),
    ON(1)
}
