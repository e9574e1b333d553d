/*
 * One contact's status, last-activity time and number; two records are equal when all three fields
 * match.
 */
package com.zalrebex.zangi.core.activity

class LastActivity {
    var status: ActivityStatus = ActivityStatus.avalabile
    var timestamp: Long = 0
    var number: String = ""

    override fun equals(other: Any?): Boolean {
        return status == ((other as LastActivity).status)
                && timestamp == other.timestamp
                && number == other.number
    }
}
