/*
 * Gives Exception a localizedDescription property that returns its message, which may be null.
 */
package com.zalrebex.zangi.core.extensions

val Exception.localizedDescription: String?
    get() {
        return this.message
    }
