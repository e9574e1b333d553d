/*
 * Mutable Map.Entry whose key and value are set after construction. Reading either one before it
 * is assigned, or after null is assigned, throws NullPointerException.
 */
package com.zalrebex.zangi.core.utils

class SimpleEntry<K,V> : Map.Entry<K, V> {
    private var storedKey = null as K?
    private var storedValue = null as V?

    fun assignKey(newKey: K) {
        storedKey = newKey
    }

    fun assignValue(newValue: V) {
        storedValue = newValue
    }

    override val key: K get() = storedKey!!
    override val value: V get() = storedValue!!
}
