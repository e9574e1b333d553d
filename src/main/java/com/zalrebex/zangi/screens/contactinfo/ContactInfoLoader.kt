/*
 * Starts a ContactInfoTask on the application executor once at construction and again on each
 * reload. Every task gets the same contact, records and lookup flag given to the constructor. The
 * fields keep the flags between calls, so each new task sees the latest loadProfile and isDeleted
 * values.
 */
package com.zalrebex.zangi.screens.contactinfo

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback

class ContactInfoLoader(private var contactInfoFragmentInt: ContactInfoCallback, contact: ZangiContact?, profileRecord:
ContactDetails?, recentRecord:RecentConversation?,
                        private var shouldLookup: Boolean) {
    private var contact: ZangiContact? = contact
    private var contactRecord: ContactDetails? = profileRecord
    private var recentRecord: RecentConversation? = recentRecord
    private var loadProfile: Boolean = false
    private var isDeleted: Boolean = false

    /**
     * Passed to the task as shouldSearch, so only the task started from init can go on to load a
     * profile by phone number.
     */
    private var isInitialLoad = true

    init {
        ContactInfoTask(contactInfoFragmentInt, this.contact, contactRecord, recentRecord, shouldLookup, loadProfile, isInitialLoad, isDeleted).executeOnExecutor(MainApplication.getExecutor())
    }

    public fun reload(loadProfile: Boolean) {
        isInitialLoad = false
        this.loadProfile = loadProfile
        ContactInfoTask(contactInfoFragmentInt, this.contact, contactRecord, recentRecord, shouldLookup, loadProfile, isInitialLoad, isDeleted).executeOnExecutor(MainApplication.getExecutor())
    }

    public fun reloadWithDeleted(loadProfile: Boolean, isDeleted: Boolean){
        isInitialLoad = false
        this.loadProfile = loadProfile
        // isDeleted is kept after this call, so a later reload still passes the same value to the
        // task.
        this.isDeleted = isDeleted
        ContactInfoTask(contactInfoFragmentInt, this.contact, contactRecord, recentRecord, shouldLookup, loadProfile, isInitialLoad, isDeleted).executeOnExecutor(MainApplication.getExecutor())
    }
}
