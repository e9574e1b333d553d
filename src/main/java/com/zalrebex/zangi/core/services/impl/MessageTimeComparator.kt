/*
 * Orders items oldest first by SignalingMessage time; any other type fails the cast at comparison.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.Signaling.SignalingMessage
import java.util.Comparator

class MessageTimeComparator<T> : Comparator<T> {

    override fun compare(o: T, o1: T): Int {
        return compareValues((o as SignalingMessage).time, (o1 as SignalingMessage).time)
    }
}
