/*
 * Holds a contact's first and last name, plain and typed numbers, emails, two IDs, a bitmap and an
 * edit flag; every field is mutable and optional.
 */
package com.zalrebex.zangi.items

import android.graphics.Bitmap
import com.zalrebex.zangi.core.model.contact.ContactEmail
import com.zalrebex.zangi.core.model.contact.ContactNumber

data class ContactInfoItem(
    var firstName: String? = null,
    var lastName: String? = null,
    var numbers: MutableList<String>? = null,
    var extId: Long? = null,
    var id: Long? = null,
    var zNumbers: ArrayList<ContactNumber>? = null,
    var emails: ArrayList<ContactEmail>? = null,
    var bitmap: Bitmap? = null,
    var isEdit: Boolean? = false
)
