/*
 * Reverse lookup from a key to its value; unknown keys yield null.
 */
package com.zalrebex.zangi.core.pending

open class ValueLookup<T, V>(valueMap: Map<T, V>){
    private val values = valueMap

    fun lookup(v: T): V?{
        return values[v]
    }
}
