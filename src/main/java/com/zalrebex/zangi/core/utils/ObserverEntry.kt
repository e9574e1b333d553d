/*
 * Pairs an observer with its callback; NotificationCenter matches entries by observer.
 */
package com.zalrebex.zangi.core.utils

class ObserverEntry(
    val observer: Any,
    val callback: ((Any?) -> Unit)?
)
