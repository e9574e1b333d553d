/*
 * Asks the navigator to open the contact info fragment when it is constructed, and does nothing
 * else.
 */
package com.zalrebex.zangi.screens.contactinfo

import com.zalrebex.zangi.screens.callbacks.ContactInfoNavigator

class ContactInfoPresenter(private val contactInfoViewInt: ContactInfoNavigator) {

    init {
        contactInfoViewInt.openContactInfoFragment()
    }
}
