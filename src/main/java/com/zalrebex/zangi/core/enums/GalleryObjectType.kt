package com.zalrebex.zangi.core.enums

/**
 * Kind of an item shown in a gallery or a mixed list (media, messages, contacts and the section
 * titles between them).
 */
enum class GalleryObjectType {
    PHOTO_ENTRY,
    VIDEO_ENTRY,
    IMAGE_AND_VIDEO_TYPE,
    ZANGI_MESSAGE,
    ZANGI_CONTACT,
    ZANGI_NUMBER,
    CHAT_CONTACTS,
    TITLE_CHAT_CONTACTS,
    TITLE_OTHER_CONTACTS,
    TITLE_MESSAGES,
    LIST_HEADER,
    ADD_NEW_ITEM
}
