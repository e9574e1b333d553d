/*
 * count() extension for Map that returns the number of entries, the same as size.
 */
package com.zalrebex.zangi.core.extensions

fun <K, V> Map<K, V>.count(): Int{
    return this.size
}
