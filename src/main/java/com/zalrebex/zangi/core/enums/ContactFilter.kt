package com.zalrebex.zangi.core.enums

/**
 * Which contacts a list shows; value is the contact kind passed to the contact search and kept in
 * settings (1 is all contacts).
 */
enum class ContactFilter(private val value: Int) {
    /**
     * These values go to the contact search and are kept in settings, so they must stay fixed.
     */
    ALL(1),
    ZANGI(2),
    NON_ZANGI(3);

    fun value(): Int = value
}
