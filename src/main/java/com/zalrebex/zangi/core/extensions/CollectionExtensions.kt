package com.zalrebex.zangi.core.extensions

fun <T> Collection<T>.count(): Int{
    return this.size
}

/**
 * Throws NoSuchElementException when the collection is empty.
 */
fun <T> Collection<T>.last(): T{
    // Cast so the standard library's last() is used instead of this extension
    return (this as Iterable<T>).last()
}
