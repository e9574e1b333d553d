/*
 * Base for enum companions: holds a fixed key-to-value map, and lookup returns null for absent
 * keys.
 */
package com.zalrebex.zangi.core

open class ValueLookup<T, V>(private val valueMap: Map<T, V>) {
    fun lookup(t: T): V? {
        return valueMap[t]
    }
}
