/*
 * Mutable pair of nullable strings; both stay null until assigned.
 */
package com.zalrebex.zangi.core.emoji

class StringPair {
    var first: String? = null
    var second: String? = null
}
