package com.zalrebex.zangi.core.endtoend.enums

/**
 * The parts of a message that are encrypted, in the order they are processed (the field maps are
 * TreeMaps keyed by this enum).
 */
enum class MessageField {
    /**
     * Declaration order is the processing order, because enum keys in a TreeMap sort by ordinal.
     */
    A_MSG_TEXT,
    B_MSG_THUMB,
    C_MSG_INFO,
    D_FILE_MSG_REMOTE_PATH,
    E_FILE
}
