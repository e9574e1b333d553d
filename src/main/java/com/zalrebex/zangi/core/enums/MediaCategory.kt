package com.zalrebex.zangi.core.enums

/**
 * Which messages a conversation's media list shows: all media and files, photos, videos and voice,
 * files, or messages with links.
 */
enum class MediaCategory {
    /**
     * ALL means media and files together; links are their own category.
     */
    ALL,
    MEDIA,
    FILE,
    LINK
}
