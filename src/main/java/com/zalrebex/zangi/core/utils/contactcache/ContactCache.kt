/*
 * Keeps one shared in-memory cache of the app's contacts, loaded from the transport service,
 * indexed by external id and by number or e-mail key, and arranged into sorted wrapper sets that
 * back list rows such as letter sections, pending, request, refer and favorite entries. reload
 * clears every collection and sends each stored contact through addContactInternal, which indexes
 * its numbers, counts its friend-request state and creates the matching wrappers. Later edits go
 * through updateContact and mergeContact, removeContacts and the favorite methods, which change
 * the TreeSets. rebuildWrapperLists must then run to copy those sets into the lists the getters
 * return. The lock guards reload, add, merge and remove, but not the favorite paths or the
 * getters.
 */
package com.zalrebex.zangi.core.utils.contactcache

import com.zalrebex.zangi.core.services.impl.ConversationCache
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.FriendRequestType
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.ContactWrapper
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PhoneUtils
import java.util.Collections
import java.util.Locale
import java.util.TreeSet

object ContactCache {
    /** The cache under the name some callers use (ContactCache.instance). */
    @JvmField
    val instance: ContactCache = this

    /**
     * Raised by addRequestContact, addPendingContact and addReferContact, lowered by
     * uncountContact, and set back to zero only by reload.
     */
    private var requestCount: Int = 0
    private var pendingCount: Int = 0
    private var referCount: Int = 0
    /**
     * Set when a contact with getIsMyRefer() == 1 is added, and reload adds the refer title row
     * only when it is true; nothing in this object sets it back to false.
     */
    private var hasMyRefer: Boolean = false
    /**
     * Monitor for reload, addContactInternal, mergeContact and removeContacts; getLock exposes it
     * so callers can hold the same monitor.
     */
    private val lock = Any()

    /**
     * Every added contact in insertion order; findContactByLocalId scans it linearly.
     */
    private var contactList: ArrayList<ZangiContact> = ArrayList()
    /**
     * Filled only by mergeContact, once for each internal number, so a contact can appear here
     * more than once.
     */
    private var internalContacts: ArrayList<ZangiContact> = ArrayList()
    /**
     * Holds accepted and plain contacts plus merged contacts with internal numbers; its order
     * comes from ZangiContact's own comparison.
     */
    private var sortedContacts: TreeSet<ZangiContact> = TreeSet()
    /**
     * Keyed by getExtId(); whether a contact is counted on removal depends on it being present
     * here.
     */
    private var contactsById: HashMap<Long, ZangiContact> = HashMap()
    /**
     * One key can map to several contacts; findContactByNumber always takes the first entry in the
     * list.
     */
    private var contactsByKey: HashMap<String, ArrayList<ZangiContact>> = HashMap()
    /**
     * Maps a number key or an e-mail's fullNumber to its ContactNumber; a later add for the same
     * key replaces the earlier entry.
     */
    @JvmField var contactNumbersMap: HashMap<String, ContactNumber> = HashMap()
    /**
     * Holds every row wrapper: fixed headers, letter sections, contacts, pending, request, refer
     * and favorite entries, in ContactWrapper's sort order.
     */
    private var contactWrappers: TreeSet<ContactWrapper> = TreeSet()
    /**
     * Contact and refer wrappers, their letter parents and the extra favorite wrappers of app
     * users.
     */
    private var zangiWrappers: TreeSet<ContactWrapper> = TreeSet()
    /**
     * Only contact and refer wrappers; letter parents are left out.
     */
    private var indexWrappers: TreeSet<ContactWrapper> = TreeSet()
    private var favoriteContacts: HashSet<ZangiContact> = HashSet()
    /**
     * Received requests that are not ignored; ignored ones are still counted in requestCount.
     */
    private var requestContacts: HashSet<ZangiContact> = HashSet()

    /* List copies of the wrapper sets */
    private var contactWrapperList: ArrayList<ContactWrapper> = ArrayList()
    /**
     * rebuildWrapperLists replaces these lists instead of changing them, so a list obtained
     * earlier keeps its old rows.
     */
    private var zangiWrapperList: ArrayList<ContactWrapper> = ArrayList()
    private var indexWrapperList: ArrayList<ContactWrapper> = ArrayList()
    /**
     * Stays false while the first reload runs inside init, so applyFavorite calls made during that
     * load act on the passed object instead of requiring it to be in contactsById.
     */
    private var initialized: Boolean = false

    /**
     * Runs on first access to the object; the cache is loaded here only when the profile flag
     * "continue" is true, and otherwise stays empty until reload is called.
     */
    init {
        Collections.synchronizedCollection<ContactWrapper>(contactWrapperList)
        val pref = ZangiEngine.getInstance().profileService
        val continueLoad = pref.getBoolean("continue", false)
        if (continueLoad) {
            reload()
        }
        initialized = true
    }

    /**
     * These getters hand out the live collections, so callers see later changes and should hold
     * the lock while iterating them.
     */
    fun getContactWrapperList() = contactWrapperList
    fun getContactsById() = contactsById
    fun getContactList() = contactList
    fun getLock() = lock
    fun getContactNumbersMap() = contactNumbersMap
    fun getZangiWrapperList() = zangiWrapperList
    fun getIndexWrapperList() = indexWrapperList
    /**
     * Unlike the other getters, this one returns a copy taken at call time.
     */
    fun getSortedContacts(): List<ZangiContact> = ArrayList(sortedContacts)
    fun getPendingCount() = pendingCount
    fun getRequestCount() = requestCount
    fun getContactCount(): Int = contactList.size
    fun getRequestContacts(): HashSet<ZangiContact> = requestContacts
    fun getReferCount(): Int = referCount

    /**
     * Each list is a new ArrayList in the set's sort order; reload, removeContacts, addContacts,
     * addFavorites and setFavorite call it after changing the sets.
     */
    fun rebuildWrapperLists() {
        contactWrapperList = ArrayList(contactWrappers)
        zangiWrapperList = ArrayList(zangiWrappers)
        indexWrapperList = ArrayList(indexWrappers)
    }

    fun reload() {
        // Every collection is cleared and rebuilt under the lock.
        synchronized(lock) {
        contactList.clear()
        requestCount = 0
        pendingCount = 0
        referCount = 0
        internalContacts.clear()
        sortedContacts.clear()
        contactsById.clear()
        contactNumbersMap.clear()
        contactWrappers.clear()
        zangiWrappers.clear()
        indexWrappers.clear()
        favoriteContacts.clear()
        requestContacts.clear()

        // A repeated ext id in this list is folded by addContactInternal into a single entry
        // holding the numbers of both.
        var list = ZangiEngine.getInstance().transportService.getAllContactsList()
        Logger.info("contacts", "                        ${list.size}")
        for (zc in list) {
            addContactInternal(zc)
        }
        // The fixed header rows are added after the contacts; where they appear depends on
        // ContactWrapper's ordering, not on this order.
        ContactWrapper().also { it.setSubListFind(); contactWrappers.add(it) }
        ContactWrapper().also {
            it.setSubListInviteToSocios()
            contactWrappers.add(it)
        }
        ContactWrapper().also { it.setRequestDivider(); contactWrappers.add(it) }
        ContactWrapper().also { it.setSubListFavorite(); contactWrappers.add(it) }
        if (hasMyRefer) {
            ContactWrapper().also { it.setIsReferTitle(); contactWrappers.add(it) }
        }
        rebuildWrapperLists()
        }
        // Runs after the lock is released, once contactNumbersMap holds the numbers of every
        // loaded contact.
        bindConversations()
    }

    //binding conversation to Numbers

    fun bindConversations() {
        // A null conversation list is treated as empty; conversations with a contactNumber are
        // re-pointed to the cached ContactNumber stored under their conversationId and added to
        // its conversations.
        for (conv in ZangiEngine.getInstance().transportService.getConversationList().orEmpty()) {
            if (conv.contactNumber == null)continue
            val num = contactNumbersMap[conv.conversationId]
            if (num != null) {
                num.conversations.add(conv)
                conv.contactNumber = num
            }
        }
    }

    /**
     * Appends without checking for duplicates, so adding the same contact twice under one key
     * gives two entries; a null key is ignored.
     */
    private fun addToContactsByKey(key: String?, contact: ZangiContact) {
        if (key == null) return
        var list = contactsByKey[key]
        if (list == null) list = ArrayList<ZangiContact>()
        list!!.add(contact)

        contactsByKey[key] = list
    }

    /**
     * When the ext id is already cached, the numbers of both objects are united in a HashSet and
     * given to both, and the old object is unindexed and its wrappers removed before the new one
     * goes in. Example: old numbers {A, B} and new {B, C} leave both holding A, B and C in set
     * order.
     */
    private fun addContactInternal(zangiContact: ZangiContact) {
        synchronized(lock) {
            val oldContact = contactsById[zangiContact.getExtId()]
            if (oldContact != null) {
                val set = HashSet<ContactNumber>()
                zangiContact.getNumbers()?.let { set.addAll(it) }
                oldContact.getNumbers()?.let { set.addAll(it) }
                val newList = ArrayList(set)

                oldContact.numbers = (newList)
                zangiContact.numbers = (newList)
                removeContactInternal(oldContact)
                removeWrapperFor(oldContact)
            }
            // Without a stored suffix, the first number's fullNumber is used; a contact with no
            // numbers keeps null.
            if (zangiContact.ppUriSuffix == null) {
                if (zangiContact.numbers.size > 0) {
                    zangiContact.ppUriSuffix = (zangiContact.numbers[0].fullNumber)
                }
            }
            contactList.add(zangiContact)
            contactsById[zangiContact.getExtId()] = zangiContact
            // Each number is indexed under its key (an e-mail's also under its number), as
            // removeContactInternal unindexes it, so findContactByNumber finds the contact.
            for (cn in zangiContact.numbers) {
                cn.addContact(zangiContact)
                for (key in listOf(cn.key, if (cn.isHaveEmail) cn.fullNumber else null)) {
                    if (key.isNullOrEmpty()) continue
                    addToContactsByKey(key, zangiContact)
                    contactNumbersMap[key] = cn
                }
            }

            // The status picks the bucket: SENDREQUEST becomes pending, RECIVEDREQUEST and
            // REQUESTIGNORE become requests, REQUESTACCEPT or NONE.code goes to sortedContacts as
            // a refer or sectioned row; any other status is indexed by number but gets no wrapper.
            val status = zangiContact.getInviteFriendsStatus()

            if (status == FriendRequestType.SENDREQUEST.ordinal) {
                addPendingContact(zangiContact)
            } else if (status == FriendRequestType.RECIVEDREQUEST.ordinal || status ==
                FriendRequestType.REQUESTIGNORE.ordinal
            ) {
                addRequestContact(zangiContact)
            } else if (status == FriendRequestType.REQUESTACCEPT.ordinal || status ==
                FriendRequestType.NONE.code
            ) {
                sortedContacts.add(zangiContact)
                val isRefer = zangiContact.getIsMyRefer()
                if (isRefer != null && isRefer == 1) {
                    hasMyRefer = true
                    addReferContact(zangiContact)
                } else {
                    addContactWithSection(zangiContact)
                }
            }

            if (zangiContact.firstName == "Aq") {
                Logger.info("dfgjodfgj", "asdfsgags")
            }
        }
    }

    /**
     * findContactById can return an object from the transport service that is not cached; that
     * object is still unindexed and removed from the lists, but contactsById.remove then returns
     * null, so no counter changes and a second removal does not count twice.
     */
    private fun removeContactInternal(contact: ZangiContact) {
        val z = findContactById(contact.getExtId())

        if (z != null) {
            for (cn in z.getNumbers()) {
                val key = cn.key
                if (key != null) {
                    contactNumbersMap.remove(key)
                    removeFromContactsByKey(key, z)
                }
                if (cn.isHaveEmail) {
                    if (!(cn.fullNumber == null || cn.fullNumber == "")) {
                        contactNumbersMap.remove(cn.fullNumber)
                        removeFromContactsByKey(cn.fullNumber, z)
                    }
                }
                cn.conversations.clear()
                cn.removeContact(contact)
            }

            contactList.remove(z)
            internalContacts.remove(z)
            sortedContacts.remove(z)
            if (contactsById.remove(z.getExtId()) != null) {
                uncountContact(z)
            }

            removeFavoriteWrapper(z)
            // Clears the favorite flag without notifying or writing to the store; once
            // initialized, findContactById can only answer from the transport service here,
            // because the id was just removed from contactsById.
            applyFavorite(z, false, false, false)
            removeContactNumbers(z)
        }
    }

    /**
     * Mirrors the buckets of addContactInternal, so a count falls for the same statuses that
     * raised it; for example a RECIVEDREQUEST contact lowers requestCount and leaves
     * requestContacts.
     */
    private fun uncountContact(contact: ZangiContact) {
        val status = contact.getInviteFriendsStatus()
        if (status == FriendRequestType.SENDREQUEST.ordinal) {
            pendingCount--
        } else if (status == FriendRequestType.RECIVEDREQUEST.ordinal || status ==
            FriendRequestType.REQUESTIGNORE.ordinal
        ) {
            requestCount--
            requestContacts.remove(contact)
        } else if ((status == FriendRequestType.REQUESTACCEPT.ordinal || status ==
                FriendRequestType.NONE.code) && contact.getIsMyRefer() == 1
        ) {
            referCount--
        }
    }

    /**
     * Removes only the first wrapper whose contactObj has this extId, from all three sets and from
     * its letter parent's children. The parent leaves zangiWrappers and indexWrappers when
     * internalContactWrappersSize is 0, and leaves contactWrappers when it has no children. The
     * set is changed only right before break, so the loop never advances after a removal.
     */
    private fun removeWrapperFor(contact: ZangiContact) {
        for (wrapper in contactWrappers) {
            if (wrapper.contactObj?.extId == contact.extId) {
                contactWrappers.remove(wrapper)
                zangiWrappers.remove(wrapper)
                indexWrappers.remove(wrapper)
                wrapper.letterContactWrapper?.contactWrappers?.remove(wrapper)
                val letterWrapper = wrapper.letterContactWrapper
                if (letterWrapper != null && letterWrapper.internalContactWrappersSize == 0) {
                    zangiWrappers.remove(letterWrapper)
                    indexWrappers.remove(letterWrapper)
                }
                val parent = wrapper.letterContactWrapper
                if (parent != null) {
                    val children = parent.contactWrappers
                    if (children != null && children.size == 0) {
                        contactWrappers.remove(parent)
                    }
                }
                break
            }
        }
    }

    /**
     * Searches the contactWrapperList copy, so a favorite wrapper added since the last rebuild is
     * not found here.
     */
    private fun removeFavoriteWrapper(contact: ZangiContact) {
        for (favWrapper in contactWrapperList) {
            if (favWrapper.favoriteObj == contact) {
                contactWrappers.remove(favWrapper)
                zangiWrappers.remove(favWrapper)
                favoriteContacts.remove(contact)
                break
            }
        }
    }

    private fun removeContactNumbers(contact: ZangiContact) {
        contact.numbers?.forEach { cn ->
            ZangiEngine.getInstance().transportService.getConversation(cn.fullNumber)
        }
    }

    /**
     * Each number fetches its conversation by fullNumber, or by e-mail from ConversationCache (an
     * empty string when the e-mail is null). The conversation then points at the first of the
     * contact's numbers that matches its jid or display e-mail.
     */
    private fun bindNumberConversations(contact: ZangiContact) {
        contact.numbers?.forEach { cn ->
            val c = if (cn.fullNumber != null) {
                ZangiEngine.getInstance().transportService.getConversation(cn.fullNumber)
            } else {
                ConversationCache.getConversationByEmail(cn.email ?: "")
            }

            if (c != null) {
                for (n in contact.numbers) {
                    if (c.conversationJid == n.fullNumber || c.displayEmail == n.email) {
                        c.contactNumber = n
                        break
                    }
                }
            }
        }
    }

    /** Whether a contact with this id is in the cache (the store isn't asked). */
    fun containsId(id: Long?): Boolean = id != null && contactsById.containsKey(id)

    /** Whether the saved contact with this number uses the app. */
    fun isAppUser(number: Long): Boolean = findContactByNumber(number.toString(), null)?.isZangi == true

    /**
     * Checks the cache first and then the transport service; a contact found there is returned but
     * not added to the cache, and a null id gives null.
     */
    fun findContactById(id: Long?): ZangiContact? {
        if (id == null) {
            return null
        }
        var c = contactsById[id]
        if (c == null) {
            c = ZangiEngine.getInstance().transportService.getContactByExtId(id)
        }
        return c
    }

    /**
     * Refer wrappers have no letter parent, so addWrapperToIndexes adds only the wrapper itself to
     * zangiWrappers and indexWrappers.
     */
    fun addReferContact(contact: ZangiContact) {
        referCount++
        val w = ContactWrapper().also {
            it.realName = contact.displayName
            it.contactObj = contact
            it.setIsReferList(contact.displayName, contact.extId.toString())
        }
        addWrapperToIndexes(w)
        contactWrappers.add(w)
    }

    /**
     * Matches by ext id first, then by displayNumber through contactsByKey. With no match the
     * contact is fully added; otherwise its fields go into the existing object. Wrapper lists are
     * not rebuilt here; addContacts does that.
     */
    fun updateContact(contact: ZangiContact) {
        var oldContact = findContactById(contact.getExtId())
        if (oldContact == null) {
            oldContact = findContactByNumber(contact.displayNumber, null)
        }
        if (oldContact == null) {
            addContactInternal(contact)
            bindNumberConversations(contact)
        } else {
            mergeContact(contact, oldContact)
        }
    }

    /**
     * Pending wrappers go into contactWrappers only, not into the zangi or index sets.
     */
    fun addPendingContact(contact: ZangiContact) {
        pendingCount++
        val w = ContactWrapper().also {
            it.contactObj = contact
            it.realName = contact.displayName
            it.setPadingTypeList(contact.displayName, contact.extId.toString())
        }
        contactWrappers.add(w)
    }

    fun addRequestContact(contact: ZangiContact) {
        requestCount++
        val w = ContactWrapper().also {
            it.realName = contact.displayName
            it.contactObj = contact
            it.setRequestTypeList(contact.displayName, contact.extId.toString())
        }
        contactWrappers.add(w)
        // Ignored requests still get a wrapper and a count, but stay out of requestContacts.
        val status = contact.inviteFriendsStatus
        if (status != FriendRequestType.REQUESTIGNORE.ordinal) {
            requestContacts.add(contact)
        }
    }

    /**
     * Removes only the first entry with a matching extId, and drops the key once its list is
     * empty.
     */
    fun removeFromContactsByKey(key: String?, contact: ZangiContact) {
        if (key == null) return
        var list = contactsByKey[key]
        if (list != null) {
            for (c in list) {
                if (c.extId == contact.extId) {
                    list.remove(c)
                    break
                }
            }
            if (list.size == 0) {
                contactsByKey.remove(key)
            } else {
                contactsByKey[key] = list
            }
        }
    }

    /**
     * An empty list returns before the lock and without a rebuild.
     */
    fun removeContacts(contacts: List<ZangiContact>) {
        if (contacts.isEmpty()) return
        synchronized(lock) {
            for (contact in contacts) {
                removeContactInternal(contact)
                removeWrapperFor(contact)
            }
        }
        rebuildWrapperLists()
    }

    /**
     * Example: favorites {A, B} and added [B, C] leave A unfavorited, then mark B and C as
     * favorites. Each applyFavorite call here writes to the store and posts its own notification,
     * and one more notification follows with the ids of all added contacts.
     */
    fun addFavorites(addedContacts: List<ZangiContact>) {
        favoriteContacts.removeAll(addedContacts)

        // Iterates a copy because applyFavorite removes entries from favoriteContacts.
        for (contact in ArrayList(favoriteContacts)) {
            applyFavorite(contact, false, true, true)
        }

        favoriteContacts.clear()

        val ids = ArrayList<Int>()
        for (contact in addedContacts) {
            applyFavorite(contact, true, true, true)
            ids.add(contact.extId.toInt())
        }

        rebuildWrapperLists()
        NotificationCenter.postNotification(NotificationCenter.NotificationId.ADD_FAVORITE, ids)
    }

    /**
     * The letter parent goes into zangiWrappers only, so indexWrappers never holds section rows.
     */
    private fun addWrapperToIndexes(wrapper: ContactWrapper) {
        zangiWrappers.add(wrapper)
        indexWrappers.add(wrapper)
        val parent = wrapper.letterContactWrapper
        if (parent != null) {
            zangiWrappers.add(parent)
        }
    }

    /**
     * Unindexes every number of oldContact, copies newContact's fields onto it, then indexes the
     * new numbers under newContact, not oldContact. No wrapper set is changed here.
     */
    fun mergeContact(newContact: ZangiContact, oldContact: ZangiContact) {
        synchronized(lock) {
            for (oldCn in oldContact.numbers) {
                val key = oldCn.key
                if (key != null) {
                    contactNumbersMap.remove(key)
                    removeFromContactsByKey(key, oldContact)
                }
                if (oldCn.isHaveEmail) {
                    if (!(oldCn.fullNumber == null || oldCn.fullNumber == "")) {
                        contactNumbersMap.remove(oldCn.fullNumber)
                        removeFromContactsByKey(oldCn.fullNumber, oldContact)
                    }
                }
                oldCn.conversations.clear()
                oldCn.removeContact(oldContact)
            }
            oldContact.firstName = newContact.firstName
            oldContact.lastName = newContact.lastName
            oldContact.group = newContact.group
            oldContact.status = newContact.status
            oldContact.version = newContact.version
            oldContact.imageUri = newContact.imageUri
            oldContact.displayNumber = newContact.displayNumber
            oldContact.name = newContact.name
            oldContact.setNumberSearch(newContact.isNumberSearch)
            oldContact.setFavorite(newContact.isFavorite)
            oldContact.setAddGroup(newContact.isAddGroup)
            oldContact.setDummy(newContact.isDummy)
            oldContact.group = newContact.group
            oldContact.modifiedDate = newContact.modifiedDate
            oldContact.middleName = newContact.middleName
            oldContact.suffix = newContact.suffix
            oldContact.prefix = newContact.prefix
            oldContact.setZangi(newContact.isZangi)

            oldContact.numbers = newContact.numbers

            // After the loop, ppUriSuffix holds the last number with a non-null fullNumber: for
            // numbers with fullNumber null, "123" and "456" it ends as "456".
            if (newContact.numbers != null) {
                var index = 0
                for (cn in newContact.numbers) {
                    if (cn.fullNumber != null) {
                        oldContact.ppUriSuffix = cn.fullNumber
                    }
                    val newCn = cn
                    var oldKey: String?
                    oldKey = newCn.key
                    // The old keys were removed above, so a hit here means another contact still
                    // holds this key; that ContactNumber is shared, and it replaces the new one at
                    // the same index in newContact.numbers.
                    val cachedCn = contactNumbersMap[oldKey]
                    val aggrCn: ContactNumber = cachedCn ?: newCn
                    if (cachedCn != null) {
                        newContact.numbers.set(index, cachedCn)
                    }
                    if (oldKey != null) {
                        aggrCn.addContact(newContact)
                        addToContactsByKey(oldKey, newContact)
                        contactNumbersMap.put(oldKey, aggrCn)
                    }
                    if (newCn.isHaveEmail) {
                        val fullNumber = newCn.fullNumber
                        if (!(fullNumber == null || fullNumber == "")) {
                            addToContactsByKey(fullNumber, newContact)
                            contactNumbersMap.put(fullNumber, aggrCn)
                        }
                    }


                    // A contact with two internal numbers is added to internalContacts twice, but
                    // appears once in sortedContacts because it is a TreeSet.
                    if (aggrCn.isInternal()) {
                        internalContacts.add(newContact)
                        sortedContacts.add(newContact)
                    }
                    index++
                }
            }

            removeContactNumbers(oldContact)
            bindNumberConversations(newContact)
        }
    }

    /**
     * Always adds a favorite row to contactWrappers, plus a second, separate wrapper to
     * zangiWrappers for app users; applyFavorite removes any earlier row before calling this.
     */
    fun addFavorite(contact: ZangiContact) {
        val favWrapper = ContactWrapper()
        favWrapper.favoriteObj = contact
        contactWrappers.add(favWrapper)

        favoriteContacts.add(contact)
        if (contact.isZangi) {
            val w = ContactWrapper().also { it.favoriteObj = contact }
            zangiWrappers.add(w)
        }
    }

    /**
     * A contact unknown to both the cache and the store counts as not accepted.
     */
    fun isNotAcceptedInvite(chatId: Long): Boolean {
        val contact = findContactById(chatId)
        return contact == null || contact.inviteFriendsStatus != FriendRequestType.REQUESTACCEPT.ordinal
    }

    /**
     * Each contact takes the lock on its own inside updateContact, and the wrapper lists are
     * rebuilt once after all of them.
     */
    fun addContacts(contacts: List<ZangiContact>) {
        for (contact in contacts) {
            updateContact(contact)
        }
        rebuildWrapperLists()
    }

    fun addContactWithSection(contact: ZangiContact) {
        val contactWrapper = ContactWrapper()
        contactWrapper.realName = (contact.displayName)
        contactWrapper.contactObj = contact
        contactWrapper.setContactType(contact.displayName, contact.extId.toString())
        contactWrappers.add(contactWrapper)

        // The section is the name's first character: "alice" gives "a" here and "A" as the section
        // title, and an empty name gives an empty title.
        var section = ""
        if (!TextUtils.isEmpty(contactWrapper.realName)) {
            section = contactWrapper.realName[0].toString().lowercase(Locale.getDefault())
        }

        // A new section wrapper is made for each contact, with this contact as its only child.
        val charWrapper = ContactWrapper().also {
            it.setSectionType(section.uppercase(Locale.getDefault()))
            contactWrapper.letterContactWrapper = (it)
            it.contactWrappers.add(contactWrapper)
        }
        contactWrappers.add(charWrapper)
        addWrapperToIndexes(contactWrapper)
    }

    /**
     * applyFavorite already posts ADD_FAVORITE for this id because doNotify is true, so listeners
     * get that notification twice.
     */
    fun setFavorite(contact: ZangiContact, favorite: Boolean) {
        val list = ArrayList<Int>()
        applyFavorite(contact, favorite, true, true)
        list.add(contact.extId.toInt())
        rebuildWrapperLists()
        NotificationCenter.postNotification(NotificationCenter.NotificationId.ADD_FAVORITE, list)
    }

    /**
     * doNotify posts a notification with this contact's id alone, and updateDb stores the status
     * as 1 or 0. Existing favorite rows are removed before the new one is added.
     */
    private fun applyFavorite(
        contact: ZangiContact,
        favorite: Boolean,
        doNotify: Boolean,
        updateDb: Boolean
    ) {
        var c: ZangiContact = contact

        // Once loaded, work on the cached instance; unknown contacts are ignored
        if (initialized) {
            val mContact = findContactById(contact.getExtId())
            if (mContact != null) {
                c = mContact
            } else {
                return
            }
        }

        c.setFavorite(favorite)

        // Only the first favorite wrapper in contactWrappers is removed, from both that set and
        // zangiWrappers.
        for (w in contactWrappers) {
            if (w.favoriteObj == c) {
                contactWrappers.remove(w)
                zangiWrappers.remove(w)
                break
            }
        }

        favoriteContacts.remove(c)
        if (favorite) {
            addFavorite(c)
        }

        if (updateDb) {
            ZangiEngine.getInstance().transportService.updateContactStatus(c, if (favorite) 1 else 0)
        }

        if (doNotify) {
            val ids1 = ArrayList<Int>()
            ids1.add(c.getExtId().toInt())

            NotificationCenter.postNotification(
                NotificationCenter.NotificationId.ADD_FAVORITE,
                ids1
            )
        }
    }

    /**
     * Matches the local id field c.id, not the ext id used by contactsById.
     */
    fun findContactByLocalId(id: Long): ZangiContact? {
        for (c in contactList) {
            if (c.id != null && c.id == id) {
                return c
            }
        }
        return null
    }

    /**
     * Lookup order: number as a key, then a numeric number as an ext id, then the e-mail as a key.
     * Example: "12345" with no key entry but numeric falls through to contactsById[12345].
     */
    fun findContactByNumber(number: String?, email: String?): ZangiContact? {
        var contact: ZangiContact? = null
        if (number != null && number != "") {
            val list = contactsByKey[number]
            if (list != null && list.size > 0) {
                contact = list[0]
            }
        }
        if (contact == null) {
            if (!TextUtils.isEmpty(number)) {
                if (PhoneUtils.isNumeric(number)) {
                    val id = java.lang.Long.valueOf(number)
                    contact = contactsById[id]
                }
            }
        }
        if (contact == null && email != null && email != "") {
            val list = contactsByKey[email]
            if (list != null && list.size > 0) {
                contact = list[0]
            }
            // When found by e-mail with a number given, each of its e-mail entries that lacks a
            // fullNumber takes this number, is marked internal and stored. The contact is then
            // indexed under the number and sent to the connection service.
            if (contact != null && number != null && number != "") {
                for (cn in contact.numbers) {
                    if (cn.email == email) {
                        if (cn.fullNumber == null || cn.fullNumber == "") {
                            cn.fullNumber = number
                            cn.setInternal(true)
                            ZangiEngine.getInstance().transportService.updateContactNumber(cn)
                        }
                    }
                }
                addToContactsByKey(number, contact)
                ZangiEngine.getInstance().connectionService.updateContact(contact, false)
            }
        }
        return contact

    }
}
