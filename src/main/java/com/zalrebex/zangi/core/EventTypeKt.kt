/*
 * Converts any Int to its EventType, returning null for unassigned codes.
 */
package com.zalrebex.zangi.core

fun Int.fromCode() = EventType.lookup(this)
