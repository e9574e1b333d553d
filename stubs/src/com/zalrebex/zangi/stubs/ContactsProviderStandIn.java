/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: the address book kept in an in-memory SQLite database of raw contacts and their data rows,
 * answering only the URIs the app reads and writes (contacts, contacts/filter, a contact's photo, data, data/phones,
 * data/emails, data/emails/lookup, phone_lookup, raw_contacts, aggregation_exceptions). A test
 * registers it with Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
package com.zalrebex.zangi.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

import java.util.Locale;

public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACTS_FILTER = 3, DATA = 4, PHONES = 5, EMAILS = 6,
            EMAIL_LOOKUP = 7, PHONE_LOOKUP = 8, RAW_CONTACTS = 9, AGGREGATION_EXCEPTIONS = 10, CONTACT_PHOTO = 11;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/lookup/*", EMAIL_LOOKUP);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data15 BLOB, data_version INTEGER DEFAULT 1)");
                // a contact is its raw contacts joined; its name is the first structured name among them
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, display_name, display_name AS sort_key,"
                        + " 40 AS display_name_source, has_phone_number, starred, 0 AS contact_last_updated_timestamp,"
                        + " NULL AS photo_thumb_uri, CAST(_id AS TEXT) AS lookup FROM (SELECT r.contact_id AS _id,"
                        + " (SELECT d.data1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id WHERE x.contact_id = r.contact_id"
                        + " AND d.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY d._id LIMIT 1) AS display_name,"
                        + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts x ON d.raw_contact_id = x._id WHERE x.contact_id = r.contact_id"
                        + " AND d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                        + " MAX(r.starred) AS starred FROM raw_contacts r GROUP BY r.contact_id)");
                db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                        + " r.contact_id AS contact_id, d.mimetype AS mimetype, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3,"
                        + " d.data4 AS data4, d.data15 AS data15, d.data_version AS data_version, c.display_name AS display_name,"
                        + " c.has_phone_number AS has_phone_number, c.starred AS starred, c.photo_thumb_uri AS photo_thumb_uri,"
                        + " c.lookup AS lookup FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                        + " JOIN view_contacts c ON c._id = r.contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String key = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                qb.setTables("view_contacts");
                break;
            case CONTACT_ID:
                qb.setTables("view_contacts");
                qb.appendWhere("_id = " + ContentUris.parseId(uri));
                break;
            case CONTACTS_FILTER:
                // a name matches when one of its words starts with the typed text
                qb.setTables("view_contacts");
                qb.appendWhere("(display_name LIKE ");
                qb.appendWhereEscapeString(key + "%");
                qb.appendWhere(" OR display_name LIKE ");
                qb.appendWhereEscapeString("% " + key + "%");
                qb.appendWhere(")");
                break;
            case DATA:
                qb.setTables("view_data");
                break;
            case CONTACT_PHOTO:
                qb.setTables("view_data");
                qb.appendWhere("mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' AND contact_id = " + uri.getPathSegments().get(1));
                break;
            case PHONES:
            case EMAILS:
                qb.setTables("view_data");
                qb.appendWhere("mimetype = ");
                qb.appendWhereEscapeString(MATCHER.match(uri) == PHONES ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
                break;
            case EMAIL_LOOKUP:
                qb.setTables("view_data");
                qb.appendWhere("mimetype = '" + Email.CONTENT_ITEM_TYPE + "' AND data1 = ");
                qb.appendWhereEscapeString(key);
                break;
            case PHONE_LOOKUP:
                // PhoneLookup rows are contacts (its _id is the contact's) with the number that matched
                qb.setTables("(SELECT contact_id AS _id, display_name, has_phone_number, photo_thumb_uri, lookup, starred,"
                        + " data1 AS number, data2 AS type, " + digits("data1") + " AS digits FROM view_data WHERE mimetype = '"
                        + Phone.CONTENT_ITEM_TYPE + "')");
                // All digits must match here, while the device's provider also matches numbers
                // that differ only in a country or area prefix.
                qb.appendWhere("digits = ");
                qb.appendWhereEscapeString(key.replaceAll("[^0-9]", ""));
                break;
            default:
                throw new IllegalArgumentException("not served by the contacts stand-in: " + uri);
        }
        return qb.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String digits(String column) {
        return "replace(replace(replace(replace(replace(" + column + ", '+', ''), ' ', ''), '-', ''), '(', ''), ')', '')";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                // The device's provider may join a new raw contact at once to a contact of the
                // same name, but here none is joined.
                id = db.insert("raw_contacts", "account_type", values);
                // a new raw contact is a contact of its own until it is joined to another
                ContentValues own = new ContentValues();
                own.put("contact_id", id);
                db.update("raw_contacts", own, "_id = ?", new String[]{String.valueOf(id)});
                break;
            case DATA:
                // as the device's provider does, a phone number is kept with its E.164 form (normalized_number)
                if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(ContactsContract.Data.MIMETYPE)) && !values.containsKey(Phone.NORMALIZED_NUMBER)) {
                    values.put(Phone.NORMALIZED_NUMBER, PhoneNumberUtils.formatNumberToE164(values.getAsString(Phone.NUMBER), Locale.getDefault().getCountry()));
                }
                id = db.insert("data", null, values);
                break;
            default:
                throw new IllegalArgumentException("not served by the contacts stand-in: " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != AGGREGATION_EXCEPTIONS) {
            throw new IllegalArgumentException("not served by the contacts stand-in: " + uri);
        }
        // keeping two raw contacts together makes the first one part of the second one's contact
        if (values.getAsInteger(ContactsContract.AggregationExceptions.TYPE) != ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER) {
            // Other types change nothing here, whereas the device's provider would split or
            // re-join the raw contacts.
            return 0;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
                new Object[]{values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2),
                        values.getAsLong(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1)});
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("not served by the contacts stand-in: " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = selection == null ? "" : " WHERE " + selection;
        // Rows go at once, data first. The device's provider, asked by a caller that is no sync
        // adapter, only marks the raw contact deleted.
        db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
                selectionArgs == null ? new Object[0] : selectionArgs);
        int count = db.delete("raw_contacts", selection, selectionArgs);
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No URI has a MIME type here, whereas the device's provider names one for each, such as a
        // contact's item type.
        return null;
    }
}
