package com.zalrebex.zangi.socios.components

/**
 * NONE is the first constant, with ordinal 0.
 */
enum class Gender {
    NONE,
    MAN,
    WOMAN,
    NEUTRAL
}
