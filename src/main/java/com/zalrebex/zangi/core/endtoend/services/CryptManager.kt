package com.zalrebex.zangi.core.endtoend.services

/**
 * Marker text for a message that could not be processed.
 */
var BAD_MESSAGE = "BAD"
