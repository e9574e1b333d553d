/*
 * A mutable holder that pairs an optional result with an error flag and an optional message.
 */
package com.zalrebex.zangi.core.services.impl

class RequestResponse<T> {
    var errorMessage: String? = null
    var result: T? = null
    var error: Boolean = false
}
