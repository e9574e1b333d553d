/*
 * Keeps the app's contact data in step with the device address book and a server. Phone contacts
 * read through ContactsHelper are sent to the server, which reports which numbers belong to its
 * users, and the answer goes into the contact cache and storage. start() registers a content
 * observer on the contacts provider when READ_CONTACTS is granted; each change restarts a
 * two-second timer that then calls sync(), and stop() unregisters the observer. SYNCING_KEY in the
 * configuration service is checked by sync() and reload() and set while their background work
 * runs, and SYNC_DONE_KEY, written by a successful full sync, lets reload() fetch only the changes
 * since LAST_SYNC_TIME_KEY. Lookup and search methods merge phone contacts with stored contacts by
 * ext id, copying internal flags, numbers and profile pictures, while insertContact, setContact
 * and deleteContact change a contact's id number only after the server answers with contacts.
 */
package com.zalrebex.zangi.core.services.impl;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.api2.ContactManager;
import com.zalrebex.zangi.core.api2.ProfileManager;
import com.zalrebex.zangi.core.enums.FriendRequestType;
import com.zalrebex.zangi.core.managers.AvatarManager;
import com.zalrebex.zangi.core.managers.SystemServiceManager;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.http.ServiceResultEnum;
import com.zalrebex.zangi.core.model.sms.Conversation;
import com.zalrebex.zangi.core.utils.AppConstants;
import com.zalrebex.zangi.core.utils.ContactsHelper;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.NotificationCenter;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ContactSyncService extends EngineServiceBase implements ContactManager {
    private static final String LOG_TAG = ContactSyncService.class.getCanonicalName();
    /**
     * True between start() and stop(); syncContactsWithServer reads it after each contact and
     * returns early once it is false.
     */
    private boolean started = false;
    private boolean syncPending = true;

    /**
     * Replaced on every observed change because a cancelled Timer cannot schedule again; keeping
     * only the newest one lets the next change cancel a sync that has not fired yet.
     */
    private Timer observerTimer = new Timer();

    private boolean observerFired;
    /**
     * Makes a second registerContactObserver call a no-op and lets unregisterContactObserver skip
     * the resolver when nothing is registered.
     */
    private static boolean contentObserverRegistered;
    private ContactCache contactCache;
    /**
     * Held for the whole of searchContacts, so concurrent searches run one after another.
     */
    private final Object searchLock = new Object();

    private Long lastDeletedId;



    public ContactSyncService() {
    }

    /**
     * Only clears the location service's cache; invalidateContactsCache2 calls it after a contact
     * is deleted.
     */
    private void resetContactStore() {
        ZangiEngine.getInstance().getLocationService().clearCache();
    }

    /**
     * Holder idiom: the instance is built when getInstance first touches this nested class, and
     * JVM class initialisation runs that once even when several threads call at the same time.
     */
    private static class InstanceHolder {
        private static final ContactSyncService instance = new ContactSyncService();
    }

    public static ContactSyncService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Runs an incremental diff in the background, but only once presence is ready, no sync is
     * flagged as running and a full sync() has completed; otherwise it returns without work. The
     * flag is raised before and cleared after syncContactsWithServer, which catches its own
     * exceptions, so a failed diff still clears it.
     */
    @Override
    public void reload() {
        Logger.info(LOG_TAG, "contacts diff only");
        boolean contactSyncing = getConfigurationService().getBoolean(AppConstants.SYNCING_KEY, false);
        boolean isReady = ZangiEngine.getInstance().getPresenceService().isReady();
        boolean synced = getConfigurationService().getBoolean(AppConstants.SYNC_DONE_KEY, false);
        if (!isReady) {
            return;
        }
        if (!contactSyncing && synced) {
            Runnable thread = new Runnable() {
                @Override
                public void run() {
                    getConfigurationService().putBoolean(AppConstants.SYNCING_KEY, true, true);
                    syncContactsWithServer();
                    getConfigurationService().putBoolean(AppConstants.SYNCING_KEY, false, true);
                }
            };
            MainApplication.Companion.getExecutor().submit(thread);
        }
    }

    /**
     * Returns every phone contact, sorted. A contact whose ext id equals a stored contact's is
     * flagged zangi and takes that contact's favourite flag, picture suffix and filled details,
     * plus, through copyNumberDetails, the number details of its email entries. The match is a
     * nested loop, so the cost is the stored count times the phone count.
     */
    @Override
    public List<ZangiContact> getRegisteredContacts() {
        List<ZangiContact> currZangiContacts = getStorageService().getZangiContactsList();
        List<ZangiContact> allContacts = ContactsHelper.getPhoneContacts(getContext(), false);
        if (currZangiContacts.size() > 0) {
            for (ZangiContact zangi : currZangiContacts) {
                for (ZangiContact contact : allContacts) {
                    if (contact.getExtId().equals(zangi.getExtId())) {
                        contact.setZangi(true);
                        contact.setFavorite(zangi.isFavorite());
                        ContactsHelper.setProfilePicture(contact, ContactsHelper.getContactPhoto(contact), zangi.getPpUriSuffix());
                        ContactsHelper.fillContactDetails(MainApplication.Companion.getAppContext(), contact);
                        copyNumberDetails(zangi, contact);
                    }
                }

            }
        }


        Collections.sort(allContacts);
        return allContacts;
    }

    @Override
    public List<ZangiContact> getFavoriteContacts() {
        List<ZangiContact> currZangiContacts = getStorageService().getZangiContactsList();
        List<ZangiContact> allContacts = ContactsHelper.getPhoneContacts(getContext(), false);
        List<ZangiContact> favoreteContacts = new ArrayList<ZangiContact>();
        int i;
        if (currZangiContacts.size() > 0) {
            Iterator<ZangiContact> it = allContacts.iterator();
            while (it.hasNext()) {
                ZangiContact phoneContact = it.next();
                for (i = 0; i < currZangiContacts.size(); i++) {
                    ZangiContact currZangiContact = currZangiContacts.get(i);
                    if (phoneContact.getExtId().equals(currZangiContact.getExtId())) {
                        it.remove();
                        break;
                    }
                }
            }
        } else {
            favoreteContacts.addAll(allContacts);
        }

        return allContacts;
    }

    /**
     * Returns only the phone contacts whose ext id matches the stored set, each flagged zangi with
     * favourite flag, picture and details merged, then sorted; with nothing stored the result is
     * empty.
     */
    @Override
    public List<ZangiContact> getAllContacts() {
        Set<ZangiContact> internalContacts = getStorageService().getZangiContactsSet(1);

        List<ZangiContact> allContacts = ContactsHelper.getPhoneContacts(getContext(), true);

        List<ZangiContact> currZangiContacts = new ArrayList<ZangiContact>();

        if (internalContacts.size() > 0) {
            for (ZangiContact zangi : internalContacts) {
                for (ZangiContact contact : allContacts) {
                    if (contact.getExtId().equals(zangi.getExtId())) {
                        contact.setZangi(true);
                        contact.setFavorite(zangi.isFavorite());
                        ContactsHelper.setProfilePicture(contact, ContactsHelper.getContactPhoto(contact), zangi.getPpUriSuffix());
                        ContactsHelper.fillContactDetails(MainApplication.Companion.getAppContext(), contact);
                        currZangiContacts.add(contact);
                    }
                }
            }
        }
        Collections.sort(currZangiContacts);
        return currZangiContacts;
    }

    /**
     * Resolved lazily to ContactCache.INSTANCE on first use and reused afterwards.
     */
    @Override
    public ContactCache getContactsCache() {
        if (contactCache == null) {
            contactCache = ContactCache.INSTANCE;
        }
        return contactCache;
    }

    /**
     * A null contact is ignored; otherwise it is added to the cache as a one-element list, the
     * form addContacts takes.
     */
    @Override
    public void saveContact(ZangiContact zangiContact) {
        if (zangiContact != null) {
            List<ZangiContact> list = new ArrayList();
            list.add(zangiContact);
            getContactsCache().addContacts(list);
        }
    }

    /**
     * Applies the server's changes since LAST_SYNC_TIME_KEY, which is 0 before the first diff, to
     * contacts already known locally. It then caches the server contacts and stores the new sync
     * time from the response. Runs on the caller's thread; reload() calls it from the executor.
     */
    public void syncContactsWithServer() {
        long syncTime = getConfigurationService().getLong(AppConstants.LAST_SYNC_TIME_KEY, 0L);
        long startSyncTime = System.currentTimeMillis();
        try {
            ServiceResult<ZangiContactsSet> result = HttpRequestService.getInstance().diffContacts(syncTime, false);
            if (result != null && result.getStatus() == ServiceResultEnum.SUCCESS) {
                ZangiContactsSet contactsSet = result.getBody();
                List<ZangiContact> contacts = contactsSet.getContacts();
                if (contacts != null && contacts.size() > 0) {
                    ProfileManager locationSevice = ZangiEngine.getInstance().getLocationService();
                    for (ZangiContact contact : contacts) {
                        // Each server contact is looked up by stored id, then by local id in the
                        // cache, then by ext id in the cache. The first hit is updated; a contact
                        // found nowhere is skipped here but still reaches the cache below.
                        ZangiContact currZangiContact = getStoredContact(contact.getId());
                        if (currZangiContact == null) {
                            currZangiContact = getContactsCache().findContactByLocalId(contact.getId().longValue());
                        }
                        if (currZangiContact == null && contact.getExtId() != null) {
                            currZangiContact = getContactsCache().findContactById(contact.getExtId());
                        }

                        if (currZangiContact != null) {
                            Long extId = currZangiContact.getExtId();
                            List<ContactNumber> numbers = currZangiContact.getNumbers();
                            List<ContactNumber> contactNumbers = contact.getNumbers();
                            for (ContactNumber number : numbers) {
                                for (ContactNumber contactNumber : contactNumbers) {
                                    // A stored number matches a server number by equal number text
                                    // or, when both carry an email, by equal email. On a match it
                                    // takes the server's profile, internal flag and number and is
                                    // saved under the stored contact's ext id. For example, a
                                    // stored entry and a server entry both with number 123 match
                                    // even if only one has an email.
                                    if ((number.getNumber() != null && number.getNumber().equals(contactNumber.getNumber())) || (number.isHaveEmail() && contactNumber.isHaveEmail() && number.getEmail().equals(contactNumber.getEmail()))) {
                                        number.setProfile(contactNumber.getProfile());
                                        number.setInternal(contactNumber.isInternal());
                                        number.setNumber(contactNumber.getNumber());
                                        locationSevice.saveContactNumber(number, extId);
                                    }
                                }
                            }
                            updateContact(currZangiContact, false);
                        }
                        // Checked after each contact so that stop() ends the loop; returning here
                        // skips the cache update and the time write, so the next diff starts again
                        // from the old time.
                        if (!started) {
                            Logger.info(LOG_TAG, "!!!!isStarted 3 " + started);
                            return;
                        }
                    }
                    getContactsCache().addContacts(contacts);
                }
                // Also reached when the diff lists no contacts, so an empty answer still moves the
                // sync time forward.
                getConfigurationService().putLong(AppConstants.LAST_SYNC_TIME_KEY, contactsSet.getSyncTyme(), true);
            }
        } catch (Exception e) {
            // Any exception from the request or the merge is logged and leaves the stored sync
            // time as it was.
            Logger.error(LOG_TAG, "!!!!!Failed diff contacts" + e.getMessage(), e);
        }
    }

    /**
     * Watches ContactsContract.Contacts.CONTENT_URI without descendants; changes are handled by
     * the debouncing ContactsObserver.
     */
    public void registerContactObserver() {
        if (!contentObserverRegistered) {
            Logger.info(LOG_TAG, "!!!!!REGISTER CONTENT OBSERVER");
            MainApplication.Companion.getAppContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
            contentObserverRegistered = true;
        }
    }

    public void unregisterContactObserver() {
        Logger.info(LOG_TAG, "!!!!!Stop monitoring");
        if (contentObserverRegistered) {
            MainApplication.Companion.getAppContext().getContentResolver().unregisterContentObserver(contactsObserver);
            contentObserverRegistered = false;
        }
    }

    /**
     * Resolves a jid to a contact. The number taken from the jid is looked up in the connection
     * service's contact cache, and only on a miss in the address book. The duration is logged only
     * on that slower path.
     */
    @Override
    public ZangiContact getContactByJid(String jid) {
        long start = System.currentTimeMillis();
        String number = PhoneUtils.getNumberFromJid(jid);
        // The cache lookup uses the number with every '+' removed, so +123 is looked up as 123,
        // while the address-book fallback below receives it unchanged.
        ZangiContact result = ZangiEngine.getInstance().getConnectionService().getContactsCache().findContactByNumber(number.replace("+", ""), (String) null);
        if (result == null) {
            long id = ContactsHelper.getContactIdByNumber(getContext().getContentResolver(), number);
            // An id of 0 or less means no phone contact matched, and the result stays null.
            if (id > 0) {
                result = findContactById(id);
            }
            long end = System.currentTimeMillis();
            Logger.debug(LOG_TAG, "getContactByNumber Duration = " + (end - start));
        }
        return result;
    }

    /**
     * Treats name as an email and finds the phone contact holding it. For each email entry, it
     * copies the internal flag and full number from the stored contact's entry with the same
     * email, also writing the full number into the number field. An empty name or unknown email
     * yields null; a contact absent from storage is returned unmerged.
     */
    @Override
    public ZangiContact getContactByName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        long start = System.currentTimeMillis();
        ZangiContact contact = null;
        long id = ContactsHelper.getContactIdByEmail(getContext().getContentResolver(), name);
        if (id > 0) {
            contact = findContactById(id);
            ZangiContact currZangiContact = getContactById(id);
            if (contact != null && currZangiContact != null) {
                for (ContactNumber number : contact.numbers) {
                    if (!TextUtils.isEmpty(number.getEmail())) {
                        for (ContactNumber zangiNumber : currZangiContact.numbers) {
                            if (!TextUtils.isEmpty(zangiNumber.getEmail()) && zangiNumber.getEmail().equals(number.getEmail())) {
                                number.setInternal(zangiNumber.isInternal());
                                number.setFullNumber(zangiNumber.getFullNumber());
                                number.setNumber(zangiNumber.getFullNumber());
                            }
                        }
                    }
                }
            }
        }

        long end = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "getContactByNumber Duration = " + (end - start));
        return contact;
    }

    /**
     * Clears nothing itself; it only starts sync(), with the same background and already-syncing
     * checks.
     */
    @Override
    public void clearContacts() {
        Logger.info(LOG_TAG, "check contacts without changes");
        sync();
    }

    /**
     * A second call returns true at once. It reports success even when the permission is missing
     * or registration throws.
     */
    @Override
    public boolean start() {
        if (started) {
            return true;
        }
        Logger.info(LOG_TAG, "!!!!!Start");

        started = true;
        // Resets the syncing flag, since a true value left from an earlier run would make sync()
        // and reload() return without doing anything.
        getConfigurationService().setBoolean(AppConstants.SYNCING_KEY, false);
        try {

            // 0 is PackageManager.PERMISSION_GRANTED; without the permission no observer is
            // registered and address-book changes do not trigger sync().
            if (ContextCompat.checkSelfPermission(MainApplication.Companion.getAppContext(), "android.permission.READ_CONTACTS") == 0) {
                registerContactObserver();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Clearing started makes a running syncContactsWithServer return after its current contact;
     * removing the observer means further address-book changes schedule nothing.
     */
    @Override
    public boolean stop() {
        Logger.info(LOG_TAG, "Stop");

        started = false;

        unregisterContactObserver();

        return true;
    }

    /**
     * Returns at once while the app is in the background or SYNCING_KEY is true; otherwise the
     * work below runs on the executor.
     */
    @Override
    public void sync() {
        Logger.info(LOG_TAG, "!!!!BackgroundMode=" + ZangiEngine.getInstance().isBackgroundMode());
        boolean backgroundMode = SystemServiceManager.INSTANCE.isAppInBackground();

        boolean contactSyncing = getConfigurationService().getBoolean(AppConstants.SYNCING_KEY, false);
        if (backgroundMode || contactSyncing) {
            return;
        }
        if (!syncPending) {
            syncPending = true;
        }
        // The address book's contacts, none of them a friend yet, go to the server, which marks
        // the numbers of its users internal; its answer is cached and stored, and the first full
        // sync lets reload() start its diffs.
        MainApplication.Companion.getExecutor().submit(() -> {
            getConfigurationService().putBoolean(AppConstants.SYNCING_KEY, true, true);
            List<ZangiContact> phoneContacts = ContactsHelper.getPhoneContacts(getContext(), false);
            for (ZangiContact contact : phoneContacts) {
                contact.setInviteFriendsStatus(FriendRequestType.NONE.getCode());
            }
            List<ZangiContact> serverContacts = fetchZangiStatus(phoneContacts);
            // null from fetchZangiStatus means the request failed: nothing is cached,
            // SYNC_DONE_KEY stays unset and no tab update is posted, yet SYNCING_KEY is still
            // cleared below. An empty list, which fetchZangiStatus returns for some rejections,
            // still marks the sync done.
            if (serverContacts != null) {
                getContactsCache().addContacts(serverContacts);
                for (ZangiContact contact : serverContacts) {
                    getStorageService().saveOrUpdateContact(contact, true);
                }
                getConfigurationService().putBoolean(AppConstants.SYNC_DONE_KEY, true, true);
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.UPDATE_CONTACT_TAB_LIST, null);
            }
            getConfigurationService().putBoolean(AppConstants.SYNCING_KEY, false, true);
        });
    }

    /**
     * Reads the phone contact for the username from the resolver and, when it has an ext id, loads
     * its zangi details into it; the read time is logged.
     */
    @Override
    public ZangiContact getContactByUsername(String username) {
        long start = System.currentTimeMillis();
        ZangiContact contact = ContactsHelper.getPhoneContactInfo(getContext().getContentResolver(), username);
        if (contact != null && contact.getExtId() != null) {
            ContactsHelper.loadZangiInfo(contact);
        }
        long end = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "getPhoneContactInfo Duration = " + (end - start));
        return contact;
    }

    /**
     * Builds a phone contact by address-book id and merges in the stored contact with the same ext
     * id, taking the stored picture suffix and, for numbers that compare equal, the internal flag.
     * A null or 0 id returns null without reading anything; a contact missing from storage is
     * returned unmerged.
     */
    @Override
    public ZangiContact findContactById(Long id) {
        if (id == null || id == 0) {
            return null;
        }
        long startedAt = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "TECT 1 = " + startedAt);
        ZangiContact contact = ContactsHelper.getPhoneContact(getContext(), id);
        long  phoneContactReadAt = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "TECT 2 = " + (phoneContactReadAt - startedAt));
        ZangiContact currZangiContact = getContactById(id);
        long storedContactReadAt = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "TECT 3 = " + (storedContactReadAt - phoneContactReadAt));
        if (contact != null && currZangiContact != null) {


            ContactsHelper.setProfilePicture(contact, ContactsHelper.getContactPhoto(contact), currZangiContact.getPpUriSuffix());
            for (ContactNumber number : contact.getNumbers()) {
                for (ContactNumber zangiNumber : currZangiContact.getNumbers()) {
                    // compareTo returning 0 is the number match used here, not equals.
                    if (zangiNumber.compareTo(number) == 0) {
                        number.setInternal(zangiNumber.isInternal());
                        if (!TextUtils.isEmpty(zangiNumber.getEmail()) && zangiNumber.getEmail().equals(zangiNumber.getEmail())) {
                            number.setFullNumber(zangiNumber.getFullNumber());
                            number.setNumber(zangiNumber.getFullNumber());
                        }
                    }
                }
            }
        }
        long  mergedAt = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "TECT 4 = " + (mergedAt - storedContactReadAt));
        return contact;
    }

    /**
     * Sends contacts to the server and has three outcomes: the response body on success; an empty
     * list when a FAILED message contains "invalid" or "contact" in any case; and null for an IO
     * error, any other status, or a success without a body. For example, the message "Invalid
     * Request" lowers to "invalid request" and gives an empty list, which callers treat as an
     * answer with no contacts rather than as an error.
     */
    private List<ZangiContact> fetchZangiStatus(List<ZangiContact> contacts) {
        ServiceResult<List<ZangiContact>> result = null;
        try {
            result = HttpRequestService.getInstance().updateContacts(contacts);
        } catch (IOException e) {
            Logger.error(LOG_TAG, e.getMessage());
        }
        if (result != null) {
            if (result.getStatus() == ServiceResultEnum.SUCCESS) {
                List<ZangiContact> body = result.getBody();
                if (body != null) {
                    Logger.info(LOG_TAG, "Contacts from server!!!!!" + result.getBody().size());
                    return body;
                }
            } else if (result.getStatus() == ServiceResultEnum.FAILED) {
                String message = result.getMessage();
                if (message != null && (message.toLowerCase().contains("invalid") || message.toLowerCase().contains("contact"))) {
                    return new ArrayList<ZangiContact>();
                }
            }
        }
        return null;
    }

    /**
     * A null contact is ignored; otherwise the call goes to storage's updateContactFlag with
     * shouldUpdateCache passed through.
     */
    @Override
    public void updateContact(ZangiContact contact, boolean shouldUpdateCache) {
        if (contact != null) {
            getStorageService().updateContactFlag(contact, shouldUpdateCache);
        }
    }

    /**
     * Copies number, full number and internal flag into every email entry of contact from the
     * stored entry with the same email. Entries without an email are left alone, and when several
     * stored entries share an email the last one wins.
     */
    private void copyNumberDetails(ZangiContact storedContact, ZangiContact contact) {
        for (ContactNumber number : contact.numbers) {
            if (!TextUtils.isEmpty(number.getEmail())) {
                for (ContactNumber zangiNumber : storedContact.numbers) {
                    if (!TextUtils.isEmpty(zangiNumber.getEmail()) && zangiNumber.getEmail().equals(number.getEmail())) {
                        number.setNumber(zangiNumber.getNumber());
                        number.setFullNumber(zangiNumber.getFullNumber());
                        number.setInternal(zangiNumber.isInternal());
                    }
                }
            }
        }
    }

    /**
     * Looks up storage by ext id, unlike getStoredContact, which uses the stored id; a null id
     * throws NullPointerException on unboxing.
     */
    @Override
    public ZangiContact getContactById(Long id) {
        return getStorageService().getContactByExtId(id.longValue());
    }

    /**
     * Created with the service and passed to both register and unregister, so the same object is
     * used for both calls.
     */
    ContactsObserver contactsObserver = new ContactsObserver();

    private class ContactsObserver extends ContentObserver {

        public ContactsObserver() {
            // With no Handler, onChange runs on the thread that delivers the notification rather
            // than on a looper.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the single-argument callback to the two-argument one so both paths debounce
            // the same way.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange);
            // Each change cancels the pending task and schedules a new one 2000 ms later. A burst
            // of edits, for example three within one second, therefore leads to a single sync()
            // two seconds after the last. The task clears syncPending, which sync() sets back to
            // true.
            observerTimer.cancel();
            observerTimer = new Timer();
            observerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    observerFired = true;
                    syncPending = false;
                    sync();
                }
            }, 2000);
        }
    }


    /**
     * Asks the server which of the given numbers belong to its users and updates the local
     * ContactNumber records: numbers in the answer are marked internal, and the rest are marked
     * not internal. A null or empty input, or a failed request, changes nothing.
     */
    @Override
    public void removeContacts(List<String> numbers) {

        if (numbers == null || numbers.isEmpty()) {
            return;
        }

        // Copied so the removals below do not touch the caller's list.
        List<String> numberList = new ArrayList<>(numbers);

        //fetch number that are known to zangi

        ServiceResult<List<String>> serviceResult = HttpRequestService.getInstance().checkNumbers(numberList, false);

        if (serviceResult != null && serviceResult.isOk()) {
            List<String> result = serviceResult.getBody();
            if (result != null && !result.isEmpty()) {
                for (String n : result) {
                    // An unknown number is created as a new internal record with ext id 0 and the
                    // number as its name, number and full number; a known one only has its
                    // internal flag set.
                    ContactNumber cn = ZangiEngine.getInstance().getTransportService().getContactNumber(n);
                    if (cn == null) {
                        cn = new ContactNumber();
                        cn.setContactExtId(0L);
                        cn.setInternal(true);
                        cn.setName(n);
                        cn.setNumber(n);
                        cn.setFullNumber(n);
                        ZangiEngine.getInstance().getTransportService().saveContactNumber(cn);
                    } else {
                        cn.setInternal(true);
                        ZangiEngine.getInstance().getTransportService().updateContactNumber(cn);
                    }
                    // Removing each confirmed number leaves in numberList only those the server
                    // did not return. For input [A, B, C] and answer [B], A and C remain and are
                    // marked not internal below if they exist locally.
                    numberList.remove(n);
                }
                Intent broadcast = new Intent();
                // Posted once after all confirmed numbers, with an empty Intent; an empty answer
                // posts nothing.
                NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, broadcast);
            }

            for (String jid : numberList) {
                ContactNumber cn = ZangiEngine.getInstance().getTransportService().getContactNumber(jid);
                if (cn != null) {
                    cn.setInternal(false);
                    ZangiEngine.getInstance().getTransportService().updateContactNumber(cn);
                }
            }

        }
    }

    /**
     * A null contact is ignored; otherwise it goes straight to storage without touching the cache.
     */
    @Override
    public void addContact(ZangiContact contact) {
        if (contact != null) {
            getStorageService().saveContact(contact);
        }
    }

    /**
     * Looks up storage by stored id; syncContactsWithServer tries this first. A null id throws on
     * unboxing.
     */
    public ZangiContact getStoredContact(Long id) {
        return getStorageService().getContactById(id.longValue());
    }

    /**
     * Delegates to getContactByJid, so the number goes through the same jid parsing and '+'
     * stripping.
     */
    @Override
    public ZangiContact findContactByNumber(String phoneNumber) {
        return getContactByJid(phoneNumber);
    }

    /**
     * Makes phoneNumber the contact's id number and keeps it only if the server confirms it: the
     * first contact in the server's answer must hold that exact number marked internal. On
     * success, the server's contact is stored, added to the connection service's cache and linked
     * to any conversation for the full number.
     */
    @Override
    public boolean insertContact(String phoneNumber, ZangiContact contact) {
        ContactNumber number = contact.getIdNumber();
        // A contact without an id number fails at once and is left unchanged.
        if (number == null) {
            return false;
        }
        number.setFullNumber(phoneNumber);
        number.setNumber(phoneNumber);
        number.setIdNumber(true);

        List<ZangiContact> contacts = new ArrayList<>();
        contacts.add(contact);
        List<ZangiContact> serverContacts = fetchZangiStatus(contacts);
        // Only the first server contact is examined; a null or empty answer falls through to the
        // failure path.
        if (serverContacts != null && serverContacts.size() > 0) {
            for (ContactNumber currNumber : serverContacts.get(0).numbers) {
                if (currNumber.getNumber() != null && currNumber.getNumber().equals(phoneNumber) && currNumber.isInternal()) {
                    currNumber.setIdNumber(true);
                    updateContact(serverContacts.get(0), true);
                    ZangiEngine.getInstance().getConnectionService().getContactsCache().addContacts(serverContacts);
                    Conversation con = ZangiEngine.getInstance().getTransportService().getConversation(currNumber.getFullNumber());
                    if (con != null) {
                        con.setContactNumber(currNumber);
                        currNumber.addConversation(con);
                    }

                    return true;
                }
            }
        }
        // On failure the id number is detached from the contact in both directions; its number
        // fields keep the value set above.
        contact.numbers.remove(number);
        number.removeContact(contact);
        return false;
    }

    /**
     * Searches phone contacts by mask and marks those known to storage; with a null or empty mask
     * it returns getAllContacts for kind 1 and getRegisteredContacts for any other kind.
     */
    @Override
    public List<ZangiContact> searchContacts(String searchByMask, int contact_kind, boolean searchByNumber) {
        synchronized (searchLock) {
            if (searchByMask == null || searchByMask.isEmpty()) {
                if (contact_kind == 1) {
                    return getAllContacts();
                } else {
                    return getRegisteredContacts();
                }
            }
            List<ZangiContact> currZangiContacts = new ArrayList<ZangiContact>();
            List<ZangiContact> allContacts = ContactsHelper.searchPhoneContacts(searchByMask, searchByNumber);
            // Server profiles matching the mask, keyed by ext id. Each ext id seen in the phone
            // results is removed below, so what remains are profiles whose contact the phone
            // search missed.
            Map<Long, Profile> idsFromServer = getStorageService().getProfilesMap(searchByMask, false);
            if (allContacts.size() > 0) {
                // Kind 1 keeps only phone matches whose stored entry is flagged zangi; other kinds
                // keep every phone match and only flag the zangi ones.
                if (contact_kind == 1) {
                    Set<ZangiContact> internalContacts = getStorageService().getZangiContactsSet(1);
                    for (ZangiContact zangi : internalContacts) {
                        for (ZangiContact contact : allContacts) {
                            if (zangi.getExtId().equals(contact.getExtId())) {
                                if (idsFromServer != null) {
                                    try {
                                        idsFromServer.remove(contact.getExtId());
                                    } catch (UnsupportedOperationException e) {
                                        // The map may reject removal; the error is logged and the
                                        // search continues with that entry still in the map.
                                        Logger.error(LOG_TAG, e.getMessage());
                                    }
                                }
                                if (zangi.isZangi()) {
                                    contact.setZangi(true);
                                    ContactsHelper.setProfilePicture(contact, ContactsHelper.getContactPhoto(contact), zangi.getPpUriSuffix());
                                    currZangiContacts.add(contact);
                                }
                            }
                        }
                    }
                } else {
                    Set<ZangiContact> internalContacts = getStorageService().getZangiContactsSet(1);
                    for (ZangiContact contact : allContacts) {
                        for (ZangiContact zangi : internalContacts) {
                            if (zangi.getExtId().equals(contact.getExtId())) {
                                if (idsFromServer != null) {
                                    try {
                                        idsFromServer.remove(contact.getExtId());
                                    } catch (UnsupportedOperationException e) {
                                        Logger.error(LOG_TAG, e.getMessage());
                                    }
                                }
                                if (zangi.isZangi()) {
                                    contact.setZangi(true);
                                    ContactsHelper.setProfilePicture(contact, ContactsHelper.getContactPhoto(contact), zangi.getPpUriSuffix());
                                }
                            }
                        }
                        currZangiContacts.add(contact);
                    }
                }
            }
            // Each leftover profile is matched against the full phone contact list by ext id and
            // added with the profile key as picture suffix; this is a nested loop over all phone
            // contacts.
            if (idsFromServer != null && idsFromServer.size() > 0) {
                long start = System.currentTimeMillis();
                Logger.debug(LOG_TAG, "COMPAREING SEARCH start");
                List<ZangiContact> contacts = ContactsHelper.getPhoneContacts(getContext(), false);
                for (Map.Entry<Long, Profile> entry : idsFromServer.entrySet()) {
                    Long id = entry.getKey();
                    Profile profile = entry.getValue();
                    for (ZangiContact zangi : contacts) {
                        if (id.equals(zangi.getExtId())) {
                            ContactsHelper.setProfilePicture(zangi, ContactsHelper.getContactPhoto(zangi), profile.getKey());
                            zangi.setZangi(true);
                            currZangiContacts.add(zangi);
                        }
                    }
                }
                long end = System.currentTimeMillis();
                Logger.debug(LOG_TAG, "COMPAREING SEARCH end dur = " + (end - start));
            }

            long start = System.currentTimeMillis();
            Logger.debug(LOG_TAG, "SORTING start");
            // Sorted by ZangiContact's natural order, after all sources were merged.
            Collections.sort(currZangiContacts);
            long end = System.currentTimeMillis();
            Logger.debug(LOG_TAG, "SORTING end dur = " + (end - start));

            return currZangiContacts;
        }
    }


    /**
     * Removes the contact's id number after the server answers with at least one contact. The
     * number is unlinked from every contact and from the cache, its conversation is kept pointing
     * at it, the contact is saved and re-cached, and listeners are told through
     * invalidateContactsCache2. A contact without an id number, or a null or empty answer, returns
     * false with nothing changed.
     */
    @Override
    public boolean deleteContact(ZangiContact contact) {
        ContactNumber number = contact.getIdNumber();
        if (number == null) {
            return false;
        }
        List<ZangiContact> contacts = new ArrayList<>();
        contacts.add(contact);
        List<ZangiContact> serverContacts = fetchZangiStatus(contacts);
        if (serverContacts != null && serverContacts.size() != 0) {
            contact.numbers.remove(number);
            number.getContacts().clear();
            getContactsCache().getContactNumbersMap().remove(number.getKey());
            getContactsCache().removeFromContactsByKey(number.getKey(), contact);
            number.setIdNumber(false);

            Conversation con = ZangiEngine.getInstance().getTransportService().getConversation(number.getFullNumber());
            if (con != null) {
                con.setContactNumber(number);
                // Removing before adding keeps the conversation in the list only once.
                number.getConversations().remove(con);
                number.getConversations().add(con);
            }

            updateContact(contact, true);
            List<ZangiContact> list = new ArrayList<ZangiContact>();
            list.add(contact);
            ZangiEngine.getInstance().getConnectionService().getContactsCache().addContacts(list);
            ArrayList<Integer> temp = new ArrayList<Integer>();
            temp.add((int) contact.getExtId().longValue());
            invalidateContactsCache2(true, temp);

            return true;
        }
        return false;
    }

    /**
     * Drops the avatars of the given ext ids, clears the location cache and announces the change.
     * It sends a broadcast and CONTACT_LIST_CHANGED carrying the first id as "deleteUser", an
     * image-cache broadcast when _isImageCache is true, and CONTACT_CHANGED per id. ids must not
     * be empty, since its first element is read.
     */
    private void invalidateContactsCache2(boolean _isImageCache, ArrayList<Integer> ids) {

        if (getSignallingService().isConnected()) {
            for (Integer id : ids) {
                long ext_id = id.intValue();
                AvatarManager.INSTANCE.removeContactAvatarForRecalculate(ext_id + "");
            }
        }

        Logger.debug(LOG_TAG, "invalidateContactsCache() + _isImageCache = " + _isImageCache);
        resetContactStore();
        Intent broadcast = new Intent();
        broadcast.putExtra("deleteUser", ids.get(0).longValue());
        lastDeletedId = -1L;
        getContext().sendBroadcast(broadcast);
        NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_LIST_CHANGED, broadcast);
        if (_isImageCache) {
            Intent cacheBroadcast = new Intent("com.zalrebex.sociosnetwork.updateImageCache");
            getContext().sendBroadcast(cacheBroadcast);
        }
        for (Integer id : ids) {
            long ext_id = id.intValue();
            AvatarManager.INSTANCE.removeContactAvatarForRecalculate(ext_id + "");
            NotificationCenter.INSTANCE.postNotification(NotificationCenter.NotificationId.CONTACT_CHANGED, Long.valueOf(ext_id));
        }
    }

    /**
     * Works like insertContact but builds the id number itself. The number is turned into a full
     * number with the device's country code and looked up in the cache map, or created as a new
     * internal id number when absent. It is linked to the contact before the server check; the
     * check and the success steps then match insertContact.
     */
    @Override
    public boolean setContact(String phoneNumber, ZangiContact contact) {
        String key = PhoneUtils.toFullNumber(phoneNumber, PhoneUtils.getCountryCode(), false);
        ContactNumber number = getContactsCache().getContactNumbersMap().get(key);

        if (number == null) {
            number = new ContactNumber();
            number.setNumber(phoneNumber);
            number.setFullNumber(key);
            number.setIdNumber(true);
            number.setInternal(true);
        }
        number.addContact(contact);
        number.setContactExtId(contact.getExtId());
        contact.numbers.add(number);
        List<ZangiContact> contacts = new ArrayList<ZangiContact>();
        contacts.add(contact);
        List<ZangiContact> serverContacts = fetchZangiStatus(contacts);
        if (serverContacts != null && serverContacts.size() > 0) {
            for (ContactNumber get0 : serverContacts.get(0).numbers) {
                // Server numbers without a number value are skipped instead of compared.
                if (get0.getNumber() == null) {
                    continue;
                }
                if (get0.getNumber().equals(phoneNumber) && get0.isInternal()) {
                    get0.setIdNumber(true);
                    updateContact(serverContacts.get(0), true);
                    ZangiEngine.getInstance().getConnectionService().getContactsCache().addContacts(serverContacts);
                    Conversation con = ZangiEngine.getInstance().getTransportService().getConversation(get0.getFullNumber());
                    if (con != null) {
                        con.setContactNumber(get0);
                        get0.addConversation(con);
                    }

                    return true;
                }
            }
        }
        // Failure undoes only the linking: the number leaves the contact and the contact leaves
        // the number, while a number taken from the cache keeps its updated ext id.
        contact.numbers.remove(number);
        number.removeContact(contact);
        return false;
    }

}
