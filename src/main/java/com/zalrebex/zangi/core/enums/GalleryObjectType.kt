package com.zalrebex.zangi.core.enums

/**
 * Kind of an item shown in a gallery or a mixed list (media, messages, contacts and the section
 * titles between them). The value is the chats list's view type; a section title stands in that
 * list as its own constant.
 */
enum class GalleryObjectType(val value: Int) {
    /**
     * Values are view types, not ordinals, and are out of declaration order. Each value must stay
     * unique across the list.
     */
    PHOTO_ENTRY(8),
    VIDEO_ENTRY(9),
    IMAGE_AND_VIDEO_TYPE(10),
    ZANGI_MESSAGE(6),
    ZANGI_CONTACT(4),
    ZANGI_NUMBER(3),
    CHAT_CONTACTS(1),
    TITLE_CHAT_CONTACTS(0),
    TITLE_OTHER_CONTACTS(2),
    TITLE_MESSAGES(5),
    LIST_HEADER(7),
    ADD_NEW_ITEM(11)
}
