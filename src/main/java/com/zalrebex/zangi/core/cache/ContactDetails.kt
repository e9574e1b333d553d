/*
 * Serializable contact record. Name and alias are publicly writable; id, photo URIs, lookup key
 * and numbers have private setters, and contactId starts at -1.
 */
package com.zalrebex.zangi.core.cache

import com.zalrebex.zangi.core.model.contact.ContactNumber
import java.io.Serializable

class ContactDetails : Serializable {
    var displayName: String? = null
    var alias: String? = null
    var contactId: Long = -1
        private set
    var photoUri: String? = null
        private set
    var thumbnailUri: String? = null
        private set
    var lookupKey: String? = null
        private set
    var numbers: List<ContactNumber>? = null
        private set
}
