/*
 * Reads the Android contacts provider into ZangiContact and ContactNumber objects and adds profile
 * data from the engine's transport service. Phone and email data rows both pass through
 * readContactNumbers into a map keyed by contact id. addContactNumbers fills that map for one
 * contact and getAllContactNumbers for every contact. fillContactDetails joins that map, together
 * with per-contact summed data versions, onto a contact list and drops contacts with no entries.
 * Lookup methods resolve a number or email to a contact id through the provider's filter URIs, and
 * applyProfile copies a nickname and picture suffix from a Profile wherever the name flags allow
 * overwriting. The methods at the end forward to the others under other names.
 */
package com.zalrebex.zangi.core.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ProfileService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ContactsHelper {

    /**
     * Log tag passed to every Logger call in this class.
     */
    private static final String TAG = "f0";

    /**
     * Seeds the map with the contact's own number list, creating and attaching an empty list when
     * it is null, so readContactNumbers appends phone and email rows straight into the list the
     * contact already holds. The same contact object is returned. Each query sits in its own try,
     * so a failing phone query does not stop the email query.
     */
    public static ZangiContact addContactNumbers(Context context, ZangiContact contact) {
        ContentResolver resolver = context.getContentResolver();
        String contactIdStr = String.valueOf(contact.getExtId());
        ArrayMap<Long, List<ContactNumber>> map = new ArrayMap<>();
        List<ContactNumber> numbers = contact.getNumbers();
        if (numbers == null) {
            numbers = new ArrayList<>();
            contact.setNumbers(numbers);
        }
        // Rows from both queries are filtered to this id, so every entry they produce lands in the
        // existing list rather than in a new one.
        map.put(contact.getExtId(), numbers);
        String[] projection = null;
        // NORMALIZED_NUMBER is requested only on API 16 and above. readContactNumbers reads it
        // under the same version check, so the two checks must change together.
        if (Build.VERSION.SDK_INT >= 16) {
            projection = new String[]{
                    Phone.CONTACT_ID,
                    Phone.NUMBER,
                    Phone.NORMALIZED_NUMBER,
                    Phone.STARRED,
                    Phone.TYPE
            };
        } else {
            projection = new String[]{
                    Phone.CONTACT_ID,
                    Phone.NUMBER,
                    Phone.STARRED,
                    Phone.TYPE
            };
        }

        try {

            // The id is bound as a selection argument rather than concatenated into the SQL.
            String selection = Phone.CONTACT_ID + " = ?";
            String[] selectionArgs = new String[]{contactIdStr};

            Cursor numberCursor = null;
            numberCursor = resolver.query(
                    Phone.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            readContactNumbers(numberCursor, map, ContactType.PHONE);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        }

        try {
            String selection = Email.CONTACT_ID + " = ?";
            String[] selectionArgs = new String[]{contactIdStr};

            // The email query reuses the phone projection. With EMAIL type, readContactNumbers
            // stores the NUMBER column as the email address and labels it through Email.TYPE.
            Cursor emailCursor = resolver.query(
                    Email.CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            // readContactNumbers closes the cursor in its finally block, so this method holds no
            // cursor after the call.
            readContactNumbers(emailCursor, map, ContactType.EMAIL);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill emails from phone " + e.getMessage());
        }
        return contact;
    }

    /**
     * Builds one map from contact id to every phone and email entry, for all data rows with a
     * non-zero contact id. fillContactDetails uses this map for bulk joins. A failing query is
     * logged, and whatever was read before the failure is still returned.
     */
    public static ArrayMap<Long, List<ContactNumber>> getAllContactNumbers(ContentResolver resolver) {
        ArrayMap<Long, List<ContactNumber>> map = new ArrayMap<>();
        String[] projection = null;
        if (Build.VERSION.SDK_INT >= 16) {
            projection = new String[]{
                    Phone.CONTACT_ID,
                    Phone.NUMBER,
                    Phone.NORMALIZED_NUMBER,
                    Phone.STARRED,
                    Phone.TYPE
            };
        } else {
            projection = new String[]{
                    Phone.CONTACT_ID,
                    Phone.NUMBER,
                    Phone.STARRED,
                    Phone.TYPE
            };
        }

        try {
            // The selection excludes data rows whose contact_id is 0.
            String selection = Phone.CONTACT_ID + "<>" + 0;

            Cursor numberCursor = resolver.query(
                    Phone.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null);

            readContactNumbers(numberCursor, map, ContactType.PHONE);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        }

        try {
            String selection = Phone.CONTACT_ID + "<>" + 0;

            Cursor emailCursor = resolver.query(
                    Email.CONTENT_URI,
                    projection,
                    selection,
                    null,
                    null);

            readContactNumbers(emailCursor, map, ContactType.EMAIL);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill emails from phone " + e.getMessage());
        }

        return map;
    }

    /**
     * Sums DATA_VERSION over all data rows of each contact, so an edit to any single row changes
     * that contact's total. For example, a name row at version 3 and a phone row at version 2 give
     * 5; editing the phone row to version 3 gives 6. On an exception the map built so far is
     * returned.
     */
    public static ArrayMap<Long, Integer> getContactVersions(ContentResolver resolver) {
        ArrayMap<Long, Integer> map = new ArrayMap<>();
        String[] projection = {
                ContactsContract.Data.DATA_VERSION,
                ContactsContract.Data.CONTACT_ID
        };
        String sundSubQuery = ContactsContract.Data.CONTACT_ID + "<>" + 0;
        Cursor cursor = null;
        try {
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, sundSubQuery, null, null);
            if (cursor.moveToFirst()) {
                do {
                    long extId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    int version = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
                    // The first row of a contact stores its version, and later rows of the same
                    // contact add to it.
                    if (map.containsKey(extId)) {
                        version = map.get(extId) + version;
                        map.put(extId, version);
                    } else {
                        map.put(extId, version);
                    }


                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return map;
    }

    /**
     * Returns the LOOKUP_KEY of the contact with this _ID. It returns an empty string when id is
     * null, no row matches, or the query throws. The resolver comes from the application context,
     * not from the caller.
     */
    public static String getContactLookupKey(Long id) {
        if (id == null) {
            return "";
        }
        String key = "";

        String[] projection = new String[]{ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID};
        String selection = ContactsContract.Contacts._ID + " = ?";
        String[] selectionArgs = new String[]{id.toString()};

        try {
            ContentResolver cr = MainApplication.Companion.getMainContext().getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Index 0 is LOOKUP_KEY because it is first in the projection.
                    key = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage(), e);
        }
        return key;
    }

    /**
     * Consumes and closes the cursor. Each row with a non-null NUMBER becomes a ContactNumber
     * appended under its CONTACT_ID, with its label from getPhoneLabel or getEmailLabel. A new
     * entry that compares equal (compareTo returns 0) to one already in that contact's list is
     * dropped. An exception stops reading partway through, but rows already added stay in the map.
     */
    private static void readContactNumbers(Cursor cursor, ArrayMap<Long, List<ContactNumber>> map, ContactType type) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String normalizedNumber = "";
                    // This must match the API check that added NORMALIZED_NUMBER to the
                    // projection; below API 16 the column is absent and the value stays empty.
                    if (Build.VERSION.SDK_INT >= 16) {
                        normalizedNumber = cursor.getString(cursor.getColumnIndex(Phone.NORMALIZED_NUMBER));
                    }
                    // The provider can return null for the normalized number, and this replaces it
                    // with an empty string before it reaches setFullNumber.
                    if (normalizedNumber==null){
                        normalizedNumber="";
                    }
                    Long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
                    String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                    // A STARRED value of 1 marks the entry as a favourite; any other value does
                    // not.
                    boolean favorite = cursor.getInt(cursor.getColumnIndex(Phone.STARRED)) == 1 ? true : false;

                    if (number != null) {
                        String label = "";
                        ContactNumber contactNumber = new ContactNumber();
                        if (type == ContactType.PHONE) {
                            // Spaces, hyphens and parentheses are removed. Example: "+1 (555)
                            // 123-4567" becomes "+15551234567".
                            number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                            int typeInt = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                            label = getPhoneLabel(typeInt);
                            contactNumber.setNumber(number);
                        } else if (type == ContactType.EMAIL) {
                            // Spaces and parentheses are removed, but hyphens stay, unlike the
                            // phone branch.
                            number = number.replace(" ", "").replace("(", "").replace(")", "");
                            int typeInt = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                            label = getEmailLabel(typeInt);
                            contactNumber.setEmail(number);
                        }
                        contactNumber.setLabel(label);
                        contactNumber.setInternal(false);
                        contactNumber.setFavorite(favorite);
                        contactNumber.setFullNumber(normalizedNumber);
                        contactNumber.setContactExtId(contactId);
                        // The duplicate check is a linear scan, so adding to a contact with n
                        // entries costs n comparisons per row. The scan only records whether any
                        // entry matched.
                        if (map.containsKey(contactId)) {
                            List<ContactNumber> numbersList = map.get(contactId);
                            boolean isNotExist = true;
                            for (ContactNumber cn : numbersList) {
                                if (contactNumber.compareTo(cn) == 0) {
                                    isNotExist = false;
                                }
                            }
                            if (isNotExist) {
                                numbersList.add(contactNumber);
                            }

                        } else {
                            List<ContactNumber> numbersList = new ArrayList<>();
                            numbersList.add(contactNumber);
                            map.put(contactId, numbersList);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill numbers from phone " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }



    /**
     * Looks up a phone string through PhoneLookup and builds a contact with its name, split first
     * and last name, ext id and thumbnail URI. When several rows match, each one overwrites
     * contact, so the last row wins. Returns null for an empty phone, a denied permission, a null
     * cursor, no match or a query exception.
     */
    public static ZangiContact findContactByPhone(ContentResolver cr, String phone) {
        Context context = MainApplication.Companion.getMainContext();
        Cursor cursor = null;
        ZangiContact contact = null;
        boolean permissionGranted = PermissionHelper.checkPermission(context, 1006, false, null);
        if (!StringUtils.isEmpty(phone) && permissionGranted) {
            // Uri.encode escapes characters such as '+' and spaces so the number forms a single
            // path segment.
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            try {
                cursor = cr.query(uri, new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, Phone.PHOTO_THUMBNAIL_URI}, PhoneLookup.HAS_PHONE_NUMBER + "<>" + 0, null, null);
                if (cursor == null) {
                    return null;
                }
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
                        Long extId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                        String imageUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                        ZangiContact zangiContact = new ZangiContact();
                        zangiContact.setName(name);
                        // First and last name are filled only when the name splits on spaces into
                        // exactly two parts. "Ann Lee" gives Ann and Lee. "Ann Marie Lee" keeps
                        // the whole string as the first name and leaves the last name empty. The
                        // same rule is used in getPhoneContacts, queryContactById and
                        // searchContacts.
                        String[] splited = name.split(" ");
                        if (splited.length == 2) {
                            zangiContact.setFirstName(splited[0]);
                            zangiContact.setLastName(splited[1]);
                        } else {
                            zangiContact.setFirstName(name);
                            zangiContact.setLastName("");
                        }
                        zangiContact.setExtId(extId);
                        if (imageUri != null) {
                            zangiContact.setImageUri(Uri.parse(imageUri));
                        }

                        contact = zangiContact;

                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return contact;
    }



    /**
     * flags[0] stays false in every case. flags[1] becomes true only when the name is non-empty
     * and does not parse as a number once its spaces are removed. Example: "John Smith" gives
     * [false, true], while "+1 555 0100" becomes "+15550100", which is numeric, and gives [false,
     * false]. applyProfile treats a false flag as leave to overwrite: index 0 covers the picture
     * suffix and index 1 the name.
     */
    public static boolean[] getNameFlags(ZangiContact contact) {
        boolean[] flags = new boolean[2];
        flags[0] = false;
        flags[1] = false;

        String name = contact.getName();
        if (name != null) {
            if (!name.isEmpty() && !isNumeric(name.replaceAll(" ", ""))) {
                flags[1] = true;
            }
        }
        return flags;
    }

    /**
     * Performs the same PhoneLookup query as findContactByPhone but reads only _ID. It returns the
     * id from the last matching row, or -1 when the phone is empty, permission is denied, the
     * cursor is null, nothing matches or the query fails.
     */
    public static long getContactIdByPhone(ContentResolver cr, String phone) {
        Context context = MainApplication.Companion.getMainContext();
        Cursor cursor = null;
        boolean permissionGranted = PermissionHelper.checkPermission(context, 1006, false, null);
        long extId = -1;
        if (!StringUtils.isEmpty(phone) && permissionGranted) {
            Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
            try {
                cursor = cr.query(uri, new String[]{PhoneLookup._ID}, PhoneLookup.HAS_PHONE_NUMBER + "<>" + 0, null, null);
                if (cursor == null) {
                    return -1;
                }
                if (cursor.moveToFirst()) {
                    do {
                        extId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return extId;
    }

    /**
     * Builds a URI of the form lookup/<key>/<id>/photo under the contacts lookup URI. It returns
     * null for ids of 0 or below. A null id throws a NullPointerException when longValue is
     * called.
     */
    public static Uri getContactPhotoUri(Long contactId) {
        if (contactId.longValue() > 0) {
            String lookupKey = getContactLookupKey(contactId);
            Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
            contactUri = ContentUris.withAppendedId(contactUri, contactId);
            return Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        }
        return null;
    }

    /**
     * getNameFlags always leaves flags[0] false, so this condition holds on every call. The
     * contact's transport-service copy, found by ext id, then supplies the profile suffix to
     * apply.
     */
    public static void refreshContactProfile(ZangiContact contact) {
        boolean[] flags = getNameFlags(contact);
        if (!flags[0] || !flags[1]) {
            ZangiContact c = ZangiEngine.getInstance().getTransportService().getContactByExtId(contact.getExtId().longValue());
            if (c != null) {
                applyProfile(contact, flags, c.getPpUriSuffix());
            }
        }
    }

    /**
     * Does nothing when the suffix is null or empty or when no Profile is found for it. The
     * picture suffix is set only if the profile has a non-empty image. The name is taken from the
     * profile's nickname, with an empty default: the first word becomes the first name and the
     * rest becomes the last name. Example: "Ann Marie Lee" gives first name "Ann", last name
     * "Marie Lee", and group "A".
     */
    public static void applyProfile(ZangiContact contact, boolean[] flags, String phonePpUriSuffix) {
        if (phonePpUriSuffix == null || phonePpUriSuffix.isEmpty()) {
            return;
        }
        Profile p = ZangiEngine.getInstance().getTransportService().getProfile(phonePpUriSuffix);
        if (p != null) {
            if (!flags[0]) {
                String imgUri = p.getImg();
                if (imgUri != null && !imgUri.isEmpty()) {
                    contact.setPpUriSuffix(phonePpUriSuffix);
                }
            }
            if (!flags[1]) {
                String def = "";
                String nick = ProfileService.getNickOrDefault(p, def);
                if (!nick.isEmpty()) {
                    String[] splited = nick.split(" ");
                    String firstName = splited[0];
                    String lastName = "";
                    if (splited.length >= 2) {
                        // The text after the first word and its following space becomes the last
                        // name. A one-word nick leaves the last name empty.
                        lastName = nick.replace(splited[0] + " ", "");
                    }
                    contact.setFirstName(firstName);
                    contact.setLastName(lastName);
                    contact.setName(nick);
                    try {
                        // The group is the first character of the nickname, which is non-empty at
                        // this point.
                        contact.setGroup(nick.substring(0, 1));
                    } catch (Exception e) {
                        Logger.error(TAG, "GROUPP");
                    }

                }
            }
        }
    }


    /**
     * Returns an empty list when permission is denied. Otherwise it loads every contact through
     * getPhoneContacts. Numbers and versions are filled, and contacts without entries dropped,
     * only when isNeedToFill is false; searchContacts fills when its flag is true. The elapsed
     * milliseconds are logged.
     */
    public static List<ZangiContact> getPhoneDisplayContacts(Context context,boolean isNeedToFill) {
        List<ZangiContact> list = new ArrayList<>();
        Context contextt = MainApplication.Companion.getMainContext();
        boolean permissionGranted = PermissionHelper.checkPermission(contextt, 1006, false, null);
        if (!permissionGranted) {
            return list;
        }
        long timeBefore = System.currentTimeMillis();
        ContentResolver resolver = context.getContentResolver();
        list = getPhoneContacts(resolver);

        if (!isNeedToFill) {
            fillContactDetails(resolver, list);
        }


        long timeAfter = System.currentTimeMillis();
        Logger.info(TAG, "!!!!!getPhoneDisplayContacts duration= " + (timeAfter - timeBefore));
        return list;
    }

    /**
     * Returns null when permission is denied, no contact has this id, or its display-name source
     * is skipped by queryContactById. Otherwise it returns that contact with its phone and email
     * entries appended.
     */
    public static ZangiContact getContactById(Context context,Long extId) {
        ZangiContact contact = null;
        ContentResolver resolver = context.getContentResolver();
        ZangiContact c = queryContactById(resolver, extId);
        if (c != null) {
            contact = addContactNumbers(context,c);
        }
        return contact;
    }


    /**
     * Returns one contact per aggregate contact row, ordered by sort_key, in a synchronized list.
     * Contacts without phone numbers are included here; fillContactDetails removes those with no
     * entries. Any exception clears the list, so a failed read returns an empty list rather than a
     * partial one.
     */
    public static List<ZangiContact> getPhoneContacts(ContentResolver resolver) {
        List<ZangiContact> list = Collections.synchronizedList(new ArrayList<ZangiContact>());
        Context context = MainApplication.Companion.getMainContext();
        boolean permissionGranted = PermissionHelper.checkPermission(context, 1006, false, null);
        if (!permissionGranted) {
            return list;
        }
        String[] projection = null;
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            projection = new String[]{
                    Contacts._ID,
                    Contacts.DISPLAY_NAME,
                    Contacts.DISPLAY_NAME_SOURCE,
                    Contacts.HAS_PHONE_NUMBER,
                    Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                    Phone.PHOTO_THUMBNAIL_URI
            };
        } else {
            projection = new String[]{
                    Contacts._ID,
                    Contacts.DISPLAY_NAME,
                    Contacts.DISPLAY_NAME_SOURCE,
                    Contacts.HAS_PHONE_NUMBER,
                    Phone.PHOTO_THUMBNAIL_URI
            };
        }

        Cursor cursor = null;
        try {
            // This is declared outside the loop; below API 18 it is never read from the cursor and
            // stays 0 for every contact.
            long modifiedDate = 0;
            String sund = Contacts._ID + "<>" + 0;
            cursor = resolver.query(
                    Contacts.CONTENT_URI,
                    projection,
                    sund,
                    null,
                    "sort_key ASC"
            );
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long extContactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    String imageUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                    if (android.os.Build.VERSION.SDK_INT >= 18) {
                        modifiedDate = cursor.getLong(cursor.getColumnIndex(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                    }

                    ZangiContact contact = new ZangiContact();
                    contact.setName(name);
                    contact.setExtId(extContactId);
                    contact.setModifiedDate(modifiedDate);
                    // An empty or null display name leaves first and last name unset.
                    if (!TextUtils.isEmpty(name)) {
                        String[] splited = name.split(" ");
                        if (splited.length == 2) {
                            contact.setFirstName(splited[0]);
                            contact.setLastName(splited[1]);
                        } else {
                            contact.setFirstName(name);
                            contact.setLastName("");
                        }
                    }

                    contact.setStatus(0);
                    if (imageUri != null) {
                        contact.setImageUri(Uri.parse(imageUri));
                    }

                    list.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
            list.clear();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Queries by _ID and returns the last accepted row, or null when permission is denied, nothing
     * matches, the only row is skipped, or the query throws.
     */
    private static ZangiContact queryContactById(ContentResolver resolver, Long id) {
        Context context = MainApplication.Companion.getMainContext();
        ZangiContact contact = null;
        boolean permissionGranted = PermissionHelper.checkPermission(context, 1006, false, null);
        if (!permissionGranted) {
            return contact;
        }
        String[] projection = {
                Contacts._ID,
                Contacts.DISPLAY_NAME,
                Contacts.DISPLAY_NAME_SOURCE,
                Contacts.HAS_PHONE_NUMBER,
                Phone.PHOTO_THUMBNAIL_URI
        };
        String sund = Contacts._ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = null;
        try {

            cursor = resolver.query(Contacts.CONTENT_URI, projection, sund, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    long extId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    int nameSource = cursor.getInt(cursor.getColumnIndex(Contacts.DISPLAY_NAME_SOURCE));
                    String imageUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
                    // skip contacts whose display name is undefined or only an e-mail address
                    if (nameSource <= 10) {
                        // Inside a do-while, continue jumps to the moveToNext() condition, so a
                        // skipped row still advances the cursor instead of repeating.
                        continue;
                    }
                    contact = new ZangiContact();
                    contact.setName(name);
                    contact.setExtId(extId);
                    String[] splited = name.split(" ");
                    if (splited.length == 2) {
                        contact.setFirstName(splited[0]);
                        contact.setLastName(splited[1]);
                    } else {
                        contact.setFirstName(name);
                        contact.setLastName("");
                    }
                    if (imageUri != null) {
                        contact.setImageUri(Uri.parse(imageUri));
                    }
                    contact.setStatus(0);

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        return contact;
    }

    /**
     * Looks up an email through Email.CONTENT_FILTER_URI with no extra selection. It returns the
     * CONTACT_ID of the last matching row, or -1 when the email is empty, permission is denied,
     * the cursor is null, nothing matches or the query fails.
     */
    public static long getContactIdByEmail(ContentResolver cr, String email) {
        Context context = MainApplication.Companion.getMainContext();
        Cursor cursor = null;
        boolean permissionGranted = PermissionHelper.checkPermission(context, 1006, false, null);
        long extId = -1;
        if (!StringUtils.isEmpty(email) && permissionGranted) {
            Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(email));
            try {
                cursor = cr.query(uri, new String[]{Email.CONTACT_ID, Phone.DISPLAY_NAME}, null, null, null);
                if (cursor == null) {
                    return -1;
                }
                if (cursor.moveToFirst()) {
                    do {
                        extId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                Logger.error(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return extId;
    }

    /**
     * Matches contacts whose names fit searchKey through the contacts filter URI. Only rows with a
     * non-empty display name, a phone number and a positive id are kept. List.contains relies on
     * ZangiContact's equals to skip repeats. When isNeedToFill is true, fillContactDetails
     * attaches numbers and versions and removes contacts that have none. Permission is checked
     * through the application context, while the resolver comes from the engine's context.
     */
    public static List<ZangiContact> searchContacts(String searchKey, boolean isNeedToFill) {
        List<ZangiContact> list = new ArrayList<>();
        Context contextt = MainApplication.Companion.getMainContext();
        boolean permissionGranted = PermissionHelper.checkPermission(contextt, 1006, false, null);
        if (!permissionGranted) {
            return list;
        }
        ContentResolver resolver = ZangiEngine.getInstance().getContext().getContentResolver();
        Uri uri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(searchKey));
        String[] projection = {
                Contacts._ID,
                Contacts.DISPLAY_NAME
        };
        Cursor cursor = null;
        try {
            // The resulting SQL is display_name<>'' AND has_phone_number<>0.
            String sund = Contacts.DISPLAY_NAME + "<>''" + " AND " + Contacts.HAS_PHONE_NUMBER + "<>" + 0;
            cursor = resolver.query(uri, projection, sund, null, "sort_key ASC");

            if (cursor.moveToFirst()) {
                do {
                    Long extId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    if (extId > 0) {
                        ZangiContact contact = new ZangiContact();
                        String[] splited = name.split(" ");
                        if (splited.length == 2) {
                            contact.setFirstName(splited[0]);
                            contact.setLastName(splited[1]);
                        } else {
                            contact.setFirstName(name);
                            contact.setLastName("");
                        }
                        contact.setExtId(extId);
                        if (!list.contains(contact)) {
                            list.add(contact);
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (isNeedToFill) {
                fillContactDetails(resolver, list);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Runs two queries over the whole provider whatever the list size, then joins them onto the
     * list by ext id in one pass. Removing through the iterator avoids a
     * ConcurrentModificationException, so the list passed in must support remove. A contact
     * missing from the versions map keeps its old version, but one missing from the numbers map is
     * removed.
     */
    private static void fillContactDetails(ContentResolver resolver, List<ZangiContact> list) {
        SimpleArrayMap<Long, Integer> versions = getContactVersions(resolver);
        SimpleArrayMap<Long, List<ContactNumber>> numbersMap = getAllContactNumbers(resolver);
        for (final Iterator i = list.iterator(); i.hasNext(); ) {
            ZangiContact contact = (ZangiContact) i.next();
            Integer version = versions.get(contact.getExtId());
            if (version != null) {
                contact.setVersion(version);
            }
            List<ContactNumber> numbers = numbersMap.get(contact.getExtId());
            if (numbers != null) {
                contact.setNumbers(numbers);
            } else {
                i.remove();
            }
        }
    }

    /**
     * Delegates the search to the transport service. When allContacts is false, that result is
     * returned unchanged. Otherwise a contact with exactly one number is kept as it is, with that
     * number as its display number. A contact with several numbers is split into one new contact
     * per number, each with the profile applied. For numeric queries, only numbers starting with
     * the query or with "+" plus the query are kept. Example: query "555" with numbers "+5551234"
     * and "7771234" yields one entry. A contact left with no numbers yields none.
     */
    public static List<ZangiContact> findContactsByNumber(String number, int startPos, boolean allContacts) {
        Context context = MainApplication.Companion.getMainContext();
        boolean permissionGranted = PermissionHelper.checkPermission(context, 1006, false, null);
        if (!permissionGranted) {
            return new ArrayList<>();
        }
        // The check runs on the raw string, so "555 1234" counts as text. It is then neither
        // stripped here nor prefix-filtered below.
        boolean isNumber = ContactsHelper.isNumeric(number);
        if (isNumber) {
            number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        }
        List<ZangiContact> list = ZangiEngine.getInstance().getTransportService().searchContacts(number, startPos, allContacts);
        if (allContacts) {
            List<ZangiContact> arr = new ArrayList<>();
            for (ZangiContact contact : list) {
                contact.setNumberSearch(isNumber);
                // Numbers are loaded from the provider only when the search result carries none.
                if (contact.getNumbers() == null || contact.getNumbers().size() == 0) {
                    addContactNumbers(MainApplication.Companion.getMainContext(), contact);
                }
                if (contact.getNumbers().size()==1){
                    contact.setDisplayNumber(contact.getNumbers().get(0).getNumber());
                    arr.add(contact);
                    continue;
                }
                for (int i=0;i<contact.getNumbers().size();i++){
                    String num = contact.getNumbers().get(i).getNumber();
                    num = num.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                    if (isNumber==true && !num.startsWith(number) && !num.startsWith("+"+number)){
                        continue;
                    }
                    ZangiContact c = new ZangiContact();
                    c.setName(contact.getName());
                    List<ContactNumber> contactNumbers = new ArrayList<>();
                    contactNumbers.add(contact.getNumbers().get(i));
                    c.setNumbers(contactNumbers);
                    c.setExtId(contact.getExtId());

                    c.setDisplayNumber(contact.getNumbers().get(i).getNumber());

                    boolean[] flags = getNameFlags(c);
                    // Each split copy takes its parent's picture suffix, while its flags come from
                    // the copy's own name.
                    String ppUriSuffix = contact.getPpUriSuffix();

                    applyProfile(c, flags, ppUriSuffix);
                    arr.add(c);
                }
            }

            return arr;

        }
        return list;
    }

    /**
     * Scans every phone data row and collects the RAW_CONTACT_ID of each row whose display name
     * equals name, ignoring case and spaces. Example: "ann lee" matches "Ann Lee". Because there
     * is one row per phone number, a raw contact with two numbers appears twice. Rows with a null
     * display name are skipped.
     */
    public static ArrayList<Integer> getRawContactIds(Context context,String name) {
        ArrayList<Integer> rawContactList = new ArrayList<Integer>();
        if (name == null) {
            return rawContactList;
        }
        Cursor cursor = null;
        try {
            Uri uri = Phone.CONTENT_URI;
            String[] projection = new String[]{Phone.DISPLAY_NAME, Phone.RAW_CONTACT_ID, Phone.NUMBER};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int nameIndex = cursor.getColumnIndex(Phone.DISPLAY_NAME);
                cursor.moveToFirst();
                do {
                    String tempName = cursor.getString(nameIndex);
                    int id = cursor.getInt(cursor.getColumnIndex(Phone.RAW_CONTACT_ID));
                    if (tempName == null){
                        continue;
                    }
                    tempName = tempName.replace(" ", "");
                    // Stripping spaces again on each pass has no further effect after the first
                    // time, so the comparison stays the same across iterations.
                    name = name.replace(" ", "");
                    if (tempName.equalsIgnoreCase(name)){
                        rawContactList.add(id);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "Crash"  );
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rawContactList;
    }

    /**
     * Drops one leading '+', then requires the rest to parse as a long. "+15550100" is true;
     * "555-0100", "" and strings longer than the long range are false. "-5" parses, so it counts
     * as numeric. A null argument throws a NullPointerException to the caller.
     */
    public static boolean isNumeric(String str) {
        if (str.startsWith("+")) {
            str = str.substring(1);
        }
        try {
            Long.parseLong(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Maps Email.TYPE constants to lowercase labels; any other value gives "default".
     */
    public static String getEmailLabel(int type) {
        String answer = "";
        switch (type) {
            case Email.TYPE_CUSTOM:
                answer = "custom";
                break;
            case Email.TYPE_HOME:
                answer = "home";
                break;
            case Email.TYPE_MOBILE:
                answer = "mobile";
                break;
            case Email.TYPE_OTHER:
                answer = "other";
                break;
            case Email.TYPE_WORK:
                answer = "work";
                break;
            default:
                answer = "default";
                break;
        }
        return answer;
    }

    /**
     * Maps Phone.TYPE constants to lowercase labels; any other value gives "default". For
     * TYPE_CUSTOM the contact's own custom label text is not read, only "custom" is returned.
     */
    private static String getPhoneLabel(int type) {
        String answer = "";
        switch (type) {
            case Phone.TYPE_CALLBACK:
                answer = "callback";
                break;
            case Phone.TYPE_CAR:
                answer = "car";
                break;
            case Phone.TYPE_COMPANY_MAIN:
                answer = "company_main";
                break;
            case Phone.TYPE_CUSTOM:
                answer = "custom";
                break;
            case Phone.TYPE_FAX_WORK:
                answer = "fax_work";
                break;
            case Phone.TYPE_FAX_HOME:
                answer = "fax_home";
                break;
            case Phone.TYPE_HOME:
                answer = "home";
                break;
            case Phone.TYPE_ISDN:
                answer = "isdn";
                break;
            case Phone.TYPE_MAIN:
                answer = "main";
                break;
            case Phone.TYPE_MMS:
                answer = "mms";
                break;
            case Phone.TYPE_MOBILE:
                answer = "mobile";
                break;
            case Phone.TYPE_OTHER:
                answer = "other";
                break;
            case Phone.TYPE_OTHER_FAX:
                answer = "other_fax";
                break;
            case Phone.TYPE_PAGER:
                answer = "pager";
                break;
            case Phone.TYPE_RADIO:
                answer = "radio";
                break;
            case Phone.TYPE_TELEX:
                answer = "telex";
                break;
            case Phone.TYPE_TTY_TDD:
                answer = "tty_tdd";
                break;
            case Phone.TYPE_WORK:
                answer = "work";
                break;
            case Phone.TYPE_WORK_MOBILE:
                answer = "work_mobile";
                break;
            case Phone.TYPE_WORK_PAGER:
                answer = "work_pager";
                break;
            case Phone.TYPE_ASSISTANT:
                answer = "assistant";
                break;
            default:
                answer = "default";
                break;
        }

        return answer;
    }

    /**
     * Chooses which cleanup and which label mapping readContactNumbers applies to each row.
     */
    public enum ContactType {
        PHONE(0),
        EMAIL(1);

        ContactType(int value) {
        }
    }

    // The names the contact sync service calls these helpers by.
    public static List<ZangiContact> getPhoneContacts(Context context, boolean isNeedToFill) {
        // The fill flag has the same meaning as in getPhoneDisplayContacts: details are filled
        // when it is false.
        return getPhoneDisplayContacts(context, isNeedToFill);
    }

    public static boolean[] getContactPhoto(ZangiContact contact) {
        // Returns the name flags from getNameFlags, whose index 0 is always false; no photo is
        // read.
        return getNameFlags(contact);
    }

    public static void setProfilePicture(ZangiContact contact, boolean[] flags, String phonePpUriSuffix) {
        // Besides the picture suffix, this can also overwrite the contact's name, as applyProfile
        // does.
        applyProfile(contact, flags, phonePpUriSuffix);
    }

    public static ZangiContact fillContactDetails(Context context, ZangiContact contact) {
        // Returns the same contact object, with its phone and email entries appended to its
        // existing list.
        return addContactNumbers(context, contact);
    }

    public static long getContactIdByNumber(ContentResolver cr, String number) {
        // Returns -1 when there is no match, as getContactIdByPhone does.
        return getContactIdByPhone(cr, number);
    }

    public static ZangiContact getPhoneContactInfo(ContentResolver cr, String phone) {
        // Returns null when there is no match or permission is denied.
        return findContactByPhone(cr, phone);
    }

    public static void loadZangiInfo(ZangiContact contact) {
        // Fetches the transport-service copy of the contact and applies its profile, as
        // refreshContactProfile does.
        refreshContactProfile(contact);
    }

    public static ZangiContact getPhoneContact(Context context, Long extId) {
        // Returns null unless the contact exists and its display-name source passes the filter in
        // queryContactById.
        return getContactById(context, extId);
    }

    public static List<ZangiContact> searchPhoneContacts(String searchKey, boolean isNeedToFill) {
        // The fill flag here triggers filling when it is true, the reverse of
        // getPhoneContacts(Context, boolean).
        return searchContacts(searchKey, isNeedToFill);
    }
}
