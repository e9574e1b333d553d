/*
 * Holds one row of a forward-target list: an optional contact or conversation, its row type, a
 * title, a selection flag and a string list. Items compare equal by their time value.
 */
package com.zalrebex.zangi.utils

import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.Conversation

class ForwardItem(private val time: Long, contact: ZangiContact?, conversation: Conversation?, contentType: ForwardItemType, text: String?, selectedItem: Boolean) {
    val contact = contact
    val conversation = conversation
    val type = contentType
    val title = text
    var isSelected = selectedItem
    val items = ArrayList<String>()

    enum class ForwardItemType(val code: Int) {
        FAVORITE_TYPE(0),
        CONTACT_TYPE(1),
        CHAT_TYPE(2),
        CREATE_CONTACT_TYPE(3),
        PERSONAL_TYPE(4),
        TITLE_TYPE(5),
        SEARCH_TYPE(6);

        // Lets a type be looked up by its numeric code.
        companion object : LookupMap<Int, ForwardItemType>(values().associateBy { it.code })
    }

    override fun equals(other: Any?): Boolean {
        val destItem = other as ForwardItem
        val destTime = destItem.time
        // When the compared item's time is -100, equality falls back to identity.
        if (destTime == -100L) return super.equals(other)
        return destTime == time
    }

    override fun hashCode(): Int {
        if (time == -100L) return super.hashCode()
        // Every item whose time is not -100 gets the same hash, so items equal by time always hash
        // alike.
        return 1234567
    }
}
