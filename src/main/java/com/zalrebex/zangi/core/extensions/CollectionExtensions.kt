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

/**
 * The collection helpers for callers that pass the collection as an argument; safeSize counts a
 * null collection as empty.
 */
object CollectionExtensions {
    fun count(collection: Collection<*>): Int {
        return collection.size
    }

    fun safeSize(collection: Collection<*>?): Int {
        return collection?.size ?: 0
    }
}
