package com.zalrebex.zangi.core.pending

/**
 * Kinds of queued entries, each tied to an integer value.
 */
enum class PendingType(val value: Int) {
    none(0),
    batch(1),
    lockBatch(2),
    setting(3);

    /**
     * The companion is given a map from each integer value to its entry.
     */
    companion object : ValueLookup<Int, PendingType>(values().associateBy { it.value })
}
