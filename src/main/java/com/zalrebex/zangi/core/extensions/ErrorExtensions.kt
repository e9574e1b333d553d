/*
 * Gives Error a localizedDescription property that returns its message, which may be null.
 */
package com.zalrebex.zangi.core.extensions

val Error.localizedDescription: String?
    get() {
        return this.message
    }
