package com.zalrebex.zangi.core.FileWorker

/**
 * Order of constants matters wherever their ordinals are compared or stored.
 */
enum class ContentType {
    CT_NONE, CT_URL_ENCODED, CT_JSON, CT_STREAM
}
