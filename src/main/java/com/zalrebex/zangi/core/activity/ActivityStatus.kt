/*
 * Maps an activity status between an integer code, kept in the companion's map, and server text;
 * only the exact text "unavailable" yields unavalabile, while null or any other text yields
 * avalabile.
 */
package com.zalrebex.zangi.core.activity

enum class ActivityStatus constructor(val code: Int) {
    avalabile(0),
    unavalabile(1);

    companion object : ValueMapHolder<Int, ActivityStatus>(values().associateBy { it.code }) {
        fun fromString(status: String?): ActivityStatus {
            return if (status == null) avalabile else when (status.hashCode()) {
                -665462704 -> {
                    if (status == "unavailable") {
                        return unavalabile
                    }
                    avalabile
                }
                else -> avalabile
            }
        }
    }
}
