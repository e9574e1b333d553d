/*
 * Marks objects that carry a mutable creation time.
 */
package com.zalrebex.zangi.core.utils

interface Timestamped {
    var createTime: Long
}
