/*
 * Looks up values by key in a given map, and unknown keys give null.
 */
package com.zalrebex.zangi.core.FileWorker

open class EnumCompanion<T, V> constructor(private val valueMap: Map<T, V>) {
    fun valueOf(enum: T): V? {
        return valueMap[enum]
    }
}
