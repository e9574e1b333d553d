/*
 * Holds a contact profile's texts, all empty by default, along with an unread count, a timestamp
 * and an optional avatar Bitmap.
 */
package com.zalrebex.zangi.socios.components

import android.graphics.Bitmap

class ProfileModel {

    var firstName: String = ""
    var lastName: String = ""
    var phone: String = ""
    var email: String = ""
    var address: String = ""
    var company: String = ""
    var jobTitle: String = ""
    var website: String = ""
    var note: String = ""

    var unreadCount: Int = 0
    var timestamp: Long = 0
    var avatar: Bitmap? = null
    /**
     * Only the one-argument constructor sets this; it is -1 when the object is built without
     * arguments.
     */
    var sortOrder: Int = -1
        private set

    private var middleName: String = ""
    private var displayName: String = ""

    constructor()

    constructor(sortOrder: Int) {
        this.sortOrder = sortOrder
    }
}
