/*
 * Contract for the contact store: adds, saves, updates and deletes ZangiContact records, looks
 * them up by jid, name, username or id, lists all, registered or favorite contacts, and searches
 * with an offset. getContactByNumber and getContactByExtId are defaults forwarding to
 * getContactByJid and getContactById, so an implementation supplies only those two lookups.
 */
package com.zalrebex.zangi.core.api2;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.contactcache.ContactCache;

import java.util.List;

public interface ContactManager extends Startable {
    void addContact(ZangiContact contact);

    void saveContact(ZangiContact zangiContact);

    ZangiContact getContactByJid(String chatId);

    /** The number lookup under the name most callers use. */
    default ZangiContact getContactByNumber(String number) {
        // Passes the number through unchanged, so it must be in the form getContactByJid accepts.
        return getContactByJid(number);
    }

    ZangiContact getContactByName(String name);

    ZangiContact getContactByUsername(String contactJid);

    List<ZangiContact> getRegisteredContacts();

    void reload();

    List<ZangiContact> getAllContacts();

    void updateContact(ZangiContact contact, boolean  isNick);

    List<ZangiContact> getFavoriteContacts();

    ContactCache getContactsCache();

    void clearContacts();

    void sync();

    void removeContacts(List<String> contacts);

    ZangiContact getContactById(Long contactId);

    /** The contact id is the extId; see getContactById. */
    default ZangiContact getContactByExtId(Long extId) {
        return getContactById(extId);
    }

    List<ZangiContact> searchContacts(String query, int offset, boolean isAddManually);

    boolean deleteContact(ZangiContact contact);

    boolean setContact(String key, ZangiContact contact);

    boolean insertContact(String key, ZangiContact contact);

    ZangiContact findContactById(Long contactId);

    ZangiContact findContactByNumber(String partValue);

}
