package com.zalrebex.zangi.core.enums

/**
 * What a chat search matches: the message text, the sender, or the date.
 */
enum class SearchBy {
    /**
     * CONTACTS matches on the sender of a message, not on a contact list.
     */
    MESSAGE,
    CONTACTS,
    DATE
}
