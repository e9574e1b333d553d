/*
 * Lists service error kinds, each passing its own name as code. code is only a constructor
 * parameter, not a stored property.
 */
package com.zalrebex.zangi.core.services.impl

enum class ServiceError(code: String) {
    VALIDATION_ERROR("VALIDATION_ERROR"),
    INVALID_NETWORK("INVALID_NETWORK"),
    SERVER_ERROR("SERVER_ERROR"),
    BILLING_SERVICE_ERROR("BILLING_SERVICE_ERROR"),
    NOT_JOINED("NOT_JOINED"),
    INVALID_USER("INVALID_USER"),
    NETWORK_BLOCKED("NETWORK_BLOCKED"),
    UNKNOWN("UNKNOWN")
}
