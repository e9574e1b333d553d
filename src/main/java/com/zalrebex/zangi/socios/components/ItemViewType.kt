/*
 * Item view kinds; getOpenedItemViewType returns one of these for each list item.
 */
package com.zalrebex.zangi.socios.components

enum class ItemViewType {
    TYPE_OF_ITEM_VIEW,
    TYPE_OF_ZOTHER_VIEW,
    TYPE_OF_ZOTHER_VIEW_HAVE_LIST,
    TYPE_OF_TEXT_SECTION,
    TYPE_OF_INVITE_TO_SOCIOS_VIEW,
    TYPE_OF_TEXT_SECTION_AND_LINE
}
