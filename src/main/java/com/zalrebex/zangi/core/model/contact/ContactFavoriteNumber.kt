package com.zalrebex.zangi.core.model.contact

import android.text.TextUtils

class ContactFavoriteNumber : ContactNumber() {

    override var contactExtId: Long = 0

    /**
     * Falls back from the stored name to getName(), email, then number, so it is never null and at
     * worst empty.
     */
    var contactName: String?
        get() = if (!TextUtils.isEmpty(storedContactName)) {
            storedContactName
        } else if (!TextUtils.isEmpty(getName())) {
            getName()
        } else if (!TextUtils.isEmpty(email)) {
            email
        } else if (!TextUtils.isEmpty(number)) {
            number
        } else {
            ""
        }
        set(value) {
            storedContactName = value
        }

    /**
     * Throws ClassCastException when given a plain ContactNumber. Equal names are ordered by id, not
     * returned as 0, so sorted sets keep both entries.
     */
    override fun compareTo(another: ContactNumber): Int {
        val contactNumber = another as ContactFavoriteNumber
        // Same id, or the same E.164 number under the same contact, counts as a duplicate.
        if (id == contactNumber.id || e164Number == contactNumber.e164Number && contactExtId == contactNumber.contactExtId)
            return 0
        val result = contactName!!.compareTo(contactNumber.contactName!!, ignoreCase = true)
        // entries with equal names are still kept apart
        return if (result != 0) result else id.compareTo(contactNumber.id)
    }

    private var storedContactName: String? = null
}
