/*
 * Records who is typing, with an email, an optional jid, a group flag and a creation time.
 * Equality, hashing and ordering use only from, so two entries from the same sender count as one.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.utils.Timestamped
import java.io.Serializable

class TypingObject(var from: String, var email: String, var jid: String?, var isGroup: Boolean) : Comparable<TypingObject>, Timestamped, Serializable {

    override var createTime: Long = 0

    override fun equals(other: Any?): Boolean {
        return from == (other as TypingObject).from
    }

    override fun hashCode(): Int {
        return from.hashCode()
    }

    override fun compareTo(other: TypingObject): Int {
        return from.compareTo(other.from)
    }
}
