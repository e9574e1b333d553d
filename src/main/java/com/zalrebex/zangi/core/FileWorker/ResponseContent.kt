package com.zalrebex.zangi.core.FileWorker

/**
 * Only one response kind exists: a dictionary.
 */
enum class ResponseContent {
    RC_DICTIONARY
}
