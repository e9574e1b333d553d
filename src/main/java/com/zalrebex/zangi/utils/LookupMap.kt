/*
 * Exposes only keyed reads of the given map; missing keys yield null.
 */
package com.zalrebex.zangi.utils

open class LookupMap<T, V>(valueMap: Map<T, V>) {

    private val valueMap: Map<T, V> = valueMap

    operator fun get(level: T): V? {
        return valueMap[level]
    }
}
