package com.zalrebex.zangi.core.FileWorker

/**
 * Constant names are spelled exactly like the HTTP verbs.
 */
enum class HttpMethod {
    GET, POST, PUT, DELETE
}
