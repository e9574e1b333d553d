package com.zalrebex.zangi.core.managers

enum class RequestServiceNativeType {
    /**
     * Order gives each entry its ordinal: none is 0, transferPaths is 1.
     */
    none, transferPaths
}
