/*
 * Works out, off the main thread, which contact, recent record and recent list a contact info
 * screen should show, and hands them to a ContactInfoCallback. doInBackground fills the task's
 * fields from the contacts cache, from the recent record, or from a deleted contact's stored
 * profile. onPostExecute then reports these values on the main thread. When the recent record gave
 * a phone number and shouldSearch is set, it also starts a profile load whose refresh reports the
 * same values again with profileFetched true.
 */
package com.zalrebex.zangi.screens.contactinfo

import android.os.AsyncTask
import android.text.TextUtils
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.api2.Refreshable
import com.zalrebex.zangi.core.cache.ContactDetails
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentConversation
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.screens.callbacks.ContactInfoCallback

class ContactInfoTask(private val contactInfoFragmentInt: ContactInfoCallback,
                      contact: ZangiContact?,
                      profileRecord: ContactDetails?,
                      recentRecord: RecentConversation?,
                      private val lookupExtId: Boolean,
                      profileFetched: Boolean,
                      private val shouldSearch: Boolean,
                      private val isDeleted: Boolean) : AsyncTask<Void?, Void?, Void?>() {

    private var contact: ZangiContact? = contact
    private var recentRecord: RecentConversation? = recentRecord
    private val profileRecord: ContactDetails? = profileRecord
    private var profileFetched: Boolean = profileFetched

    private var recentItems: List<RecentConversation> = emptyList()
    private var phoneNumber: String? = null

    override fun doInBackground(vararg params: Void?): Void? {
        if (!isDeleted || contact == null) {
            // The elvis binds before the comparison, so a null extId becomes -1 and skips the
            // cache lookup.
            if (contact != null && lookupExtId && contact?.extId  ?: -1 > 0) {
                val contactsCache = Engine.getInstance().contactService.getContactsCache()
                this.contact = contactsCache.findContactById(contact?.extId)
            }

            // After a profile fetch the contact is read again from the cache by extId, which
            // leaves it null if the cache has no match.
            if (profileFetched) {
                if (contact != null) {
                    contact = Engine.getInstance().contactService.getContactsCache().findContactById(contact?.extId)
                }
            }

            if (recentRecord != null && !TextUtils.isEmpty(recentRecord?.jid)) {
                // Only the plus sign is stripped, so a jid of "+15551234" gives "15551234", the
                // number that later drives the profile load.
                phoneNumber = recentRecord?.jid?.replace("+", "")
                if (contact == null) {
                    // With no contact, an empty lastText means the jid is looked up as a username;
                    // otherwise lastText is treated as a phone number.
                    contact = if (TextUtils.isEmpty(recentRecord?.lastText)) {
                        Engine.getInstance().contactService.getContactByUsername(recentRecord?.jid)
                    } else {
                        ContactsManager.findContactByNumber(recentRecord?.lastText)
                    }
                }
            }
        } else {
            Logger.info("TTTTTTTT", "deleted")
            // A deleted contact is shown through a recent record built from its profile
            if (contact!!.numbers != null && !contact!!.numbers.isEmpty() && !contact!!.numbers.get(0).number.isNullOrEmpty()) {
                // This branch runs only when isDeleted is set and contact is non-null, so the
                // double-bang reads of contact itself succeed.
                val profile = ProfileService.getInstance().getProfile(contact!!.numbers[0].number)
                if (profile != null) {
                    val recordResult = RecentConversation()
                    // First and last names are joined with no separator.
                    recordResult.setSender(profile.firstName + profile.lastName)
                    recordResult.setJid(contact!!.numbers[0].number)
                    recordResult.setTimestamp(System.currentTimeMillis())
                    recentRecord = recordResult
                    profileFetched = true
                    // Contact ends as null on every deleted path, and phoneNumber is never set
                    // there, so no profile load follows.
                    contact = null
                } else {
                    contact = null
                }
            } else {
                contact = null
            }
        }
        // Recents are read on every path, deleted or not.
        recentItems = Engine.getInstance().getMediaService().getRecents(false)

        return null
    }

    override fun onPostExecute(v: Void?) {
        contactInfoFragmentInt.setProgressVisible(true)
        contactInfoFragmentInt.onContactChanged(contact, profileRecord, recentRecord, recentItems, profileFetched)
        if (!TextUtils.isEmpty(phoneNumber) && shouldSearch) {
            ProfileService.ProfileLoadTask(phoneNumber, object : Refreshable {
                override fun refresh() {
                    contactInfoFragmentInt.onContactChanged(contact, profileRecord, recentRecord, recentItems, true)

                }
            }).executeOnExecutor(MainApplication.getExecutor())
        }
    }
}
