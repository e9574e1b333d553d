/*
 * Reverse lookup helper: valueOf returns the mapped value, or null for an unknown key.
 */
package com.zalrebex.zangi.core.model.sms

open class EnumCompanion<T, V> constructor(valueMap: Map<T, V>) {
    private val valueMap: Map<T, V> = valueMap

    fun valueOf(value: T): V? {
        return valueMap[value]
    }
}
