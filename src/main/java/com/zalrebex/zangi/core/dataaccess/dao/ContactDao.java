/*
 * Stores address-book contacts in SQLite, split between a contacts table and a numbers table
 * linked by numbers.contact_id = contacts.extId. insertContact and updateContact first write the
 * number rows, through saveNumbers or replaceNumbers, and take the best-filled Profile among those
 * numbers to fill contact_pp_uri; only then do they write the contact row. The read methods join
 * the two tables and build one ZangiContact per joined row through readContactWithNumber, so each
 * object carries at most that row's single number. Where results go into a TreeSet, rows collapse
 * only as far as ZangiContact's ordering treats them as equal. Each call obtains its database from
 * DatabaseManager with the stored Context, and many methods catch exceptions, log them and return
 * null, an empty collection or nothing.
 */
package com.zalrebex.zangi.core.dataaccess.dao;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.enums.ContactFilter;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Holds no cached rows; its only state is the two column projections and the Context used to reach
 * the databases.
 */
public class ContactDao extends BaseDao<ZangiContact> {
   private static final String TAG = "e";

   /**
    * Projection used by getContactByFieldId; it covers every contacts column that
    * readContactWithNumber reads except name.
    */
   private final String[] contactColumns;

   /**
    * Projection used by getNumbers, where each row is turned into a ContactNumber by its cursor
    * constructor.
    */
   private final String[] numberColumns;

   /**
    * Passed to DatabaseManager on every call to obtain the readable or writable core database.
    */
   private Context context;

   public ContactDao(Context context) {
      this.contactColumns = new String[]{"extId", "contact_field_id", "name", "name_prefix", "name_suffix", "name_middle", "firstName", "lastName", "modifyDate", "version", "contact_status", "contact_pp_uri", "favorite", "table_contacts_invite_friends_status", "table_contacts_is_my_refer", "zangi", "table_contacts_invite_friend_text", "table_contacts_create_date"};
      this.numberColumns = new String[]{"number_field_id", "display_number", "display_email", "e164number", "label", "contact_id", "is_zangi", "is_favorite", "is_syncProfile", "table_number_id_number", "table_number_engine_version"};
      this.context = context;
   }

   /**
    * Inserts one numbers row per ContactNumber inside one transaction and writes each generated
    * row id back through setId. It returns the Profile with the highest countProfileFields score.
    * It returns null when the contact has no numbers collection, when no number has a profile,
    * when the best score is 0, or when an insert throws.
    */
   private Profile saveNumbers(ZangiContact contact) {
      Collection<ContactNumber> numbers = contact.getNumbers();
      if (numbers == null)
         return null;
      Profile result = null;
      SQLiteStatement statement = null;
      try {
         // profiles keyed by how complete they are; the most complete one is returned
         TreeMap<Integer, Profile> sortedProfiles = new TreeMap<Integer, Profile>();
         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
         statement = database.compileStatement("INSERT INTO numbers (display_number,display_email,e164number,label,contact_id,is_zangi,is_favorite,table_number_id_number,number_field_id) VALUES (?,?,?,?,?,?,?,?,?)");
         // If any insert throws, endTransaction runs without setTransactionSuccessful, so all of
         // this contact's inserts are rolled back; the outer catch logs the error and null is
         // returned.
         if (database.isOpen()) {
            database.beginTransaction();
            try {
            for (ContactNumber number : numbers) {
               Profile profile= number.getProfile();
               if (profile != null) {
                  // The key is set before scoring, so a non-empty full number adds one point, and
                  // the key later becomes contact_pp_uri in the callers.
                  profile.setKey(number.getFullNumber());
                  // Profiles with equal scores overwrite one another in the map, so among ties the
                  // last number in iteration order wins.
                  sortedProfiles.put(countProfileFields(profile), profile);
               }
               // Resets every parameter; placeholder 9 (number_field_id) is never bound here, so
               // SQLite inserts it as NULL.
               statement.clearBindings();
               if (number.getNumber() == null)
                  statement.bindNull(1);
               else
                  statement.bindString(1, number.getNumber());
               if (number.getEmail() == null)
                  statement.bindNull(2);
               else
                  statement.bindString(2, number.getEmail());
               if (number.getE164Number() == null)
                  statement.bindNull(3);
               else
                  statement.bindString(3, number.getE164Number());
               if (number.getLabel() == null)
                  statement.bindNull(4);
               else
                  statement.bindString(4, number.getLabel());
               // contact_id is the join key used by every read; bindLong needs a primitive, so the
               // contact's extId must be set before this runs.
               statement.bindLong(5, contact.getExtId());
               statement.bindLong(6, number.isInternal() ? 1 : 0);
               statement.bindLong(7, number.isFavorite() ? 1 : 0);
               statement.bindLong(8, number.isIdNumber() ? 1 : 0);
               // executeInsert returns the new row id, or -1 if the insert fails without throwing,
               // and that value becomes the number's id.
               number.setId(statement.executeInsert());
            }
            database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
         }
         if (!sortedProfiles.isEmpty()) {
            try {
               // A score of 0 means the profile had no image, first name, last name or key, so
               // such a profile is not returned.
               if (sortedProfiles.lastKey() > 0)
                  result = sortedProfiles.get(sortedProfiles.lastKey());
            } catch (NoSuchElementException e) {
               Logger.error(TAG, e.toString());
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage(), e);
      } finally {
         if (statement != null)
            statement.close();
      }
      return result;
   }

   /**
    * Whitespace-only strings count as non-empty; only null and "" are rejected.
    */
   private boolean isNotEmpty(String fieldValue) {
      return fieldValue != null && !fieldValue.isEmpty();
   }

   /**
    * Returns every numbers row whose contact_id equals the contact's extId, or an empty list when
    * there are none or the query fails. With addZangi set, the contact becomes zangi if any of its
    * numbers is internal; this step never clears the flag.
    */
   public List<ContactNumber> getNumbers(ZangiContact contact, boolean addZangi) {
      List<ContactNumber> numbers = new ArrayList<>();
      Cursor cursor = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         // The id is concatenated into the clause; a null extId produces "contact_id = null",
         // which matches no rows in SQL.
         String where = "(contact_id = " + contact.getExtId() + ")";
         if (database != null) {
            cursor = database.query("numbers", numberColumns, where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  ContactNumber number = new ContactNumber(cursor);
                  numbers.add(number);
                  if (addZangi)
                     contact.setZangi(contact.isZangi() || number.isInternal());
               } while (cursor.moveToNext());
            }
         }

      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }
      return numbers;
   }

   /**
    * Finds the contact owning a number by exact match on e164number and returns it with that one
    * number, or null when the input is null, nothing matches or the query fails.
    */
   public ZangiContact getContactByNumber(String number) {
      if (number == null)
         return null;
      Cursor cursor = null;
      ZangiContact contact = null;
      // replace removes every "+" in the string, not only the leading one; for example
      // "+37412345678" becomes "37412345678" before matching.
      if(number.startsWith("+"))
         number = number.replace("+","");
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         String query ="SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId WHERE e164number = ?";
         if (database != null) {
            cursor = database.rawQuery(query, new String[]{number});
            if (cursor != null && cursor.moveToFirst()) {
               // Only the first joined row is read, so the result carries the single number that
               // matched.
               contact = readContact(cursor);
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }
      return contact;
   }

   /**
    * The inner join yields one row per number with is_zangi = 1, so a contact with two such
    * numbers appears twice in the returned list.
    */
   public List<ZangiContact> getZangiContacts() {
      List<ZangiContact> contacts = Collections.synchronizedList(new ArrayList<>());
      Cursor cursor = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         if (database != null) {
            cursor = database.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  ZangiContact contact = readContact(cursor);
                  contacts.add(contact);
               } while (cursor.moveToNext());
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null)
            cursor.close();
      }
      return contacts;
   }

   /**
    * Runs a prefix LIKE search over the name fields, display number and e164 number. type 1 keeps
    * only rows whose number is internal, type 2 keeps only contacts with no internal number, and
    * any other value applies no such filter. Each row becomes a contact holding one number.
    * Results are merged in a sorted set, and a null query throws inside the try, so an empty list
    * comes back.
    */
   public List<ZangiContact> searchContacts(String query, int type, boolean addNumbers) {
      Cursor cursor = null;
      SortedSet<ZangiContact> contacts = Collections.synchronizedSortedSet(new TreeSet<ZangiContact>());

      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);

         if (database != null) {
            boolean isContainSpecialSign = query.contains("%") || query.contains("_");
            String field = " like ? ";

            if (isContainSpecialSign) {
               // ESCAPE '!' makes "!" the escape character for every LIKE clause in this query.
               field += " escape '!' ";
               // escape the LIKE wildcards with "!"
               query = query.replaceAll("!", "!!").replaceAll("%", "!%").replaceAll("_", "!_");
            }
            // The trailing "%" turns the search into a prefix match; for example "50%_off" is
            // first escaped to "50!%!_off" and then becomes "50!%!_off%". SQLite's LIKE ignores
            // case for ASCII letters by default.
            query = query + "%";

            String sql = "select c.*, n.* from contacts c INNER JOIN numbers n ON c.extId=n.contact_id where " +
                    "(c.firstName" + field + " or c.lastName" + field + " or c.name" + field + " or c.name_middle" + field + " or c.name_prefix" + field
                    + " or c.name_suffix" + field + " or n.display_number" + field + " or n.e164number" + field + " )";


            // This filter is applied per joined row, so only the internal numbers of a contact are
            // returned.
            if (type == 1) { //contact had at list one zangy number
               sql += " and n.is_zangi=1 ";
            } else if (type == 2) { //contact did not have any zangi number
               // The subquery sums is_zangi per extId and keeps contacts whose sum is 0; for
               // example flags 0,0 give 0 and the contact is kept, while 0,1 give 1 and it is
               // dropped. Contacts with no number rows are excluded by the join.
               sql = "select c.*, n.* from " +
                       "(SELECT * " +
                       " from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0) as c INNER JOIN numbers n ON c.extId=n.contact_id where " +
                       "(c.firstName" + field + " or c.lastName" + field + " or c.name" + field + " or c.name_middle" + field + " or c.name_prefix" + field + " or c.name_suffix" + field + " or n.display_number" + field + " or n.e164number" + field + " )";
            }
            // Eight values are bound, one for each "like ?" placeholder; both SQL forms contain
            // exactly eight.
            cursor = database.rawQuery(sql, new String[]{query, query, query, query, query, query, query, query});

            if (cursor != null && cursor.moveToFirst()) {
               do {
                  ZangiContact contact = readContactWithNumber(cursor, true);
                  // This number replaces whatever readContactWithNumber attached. It carries id,
                  // display number, email, full number, label, contact id and internal flag only;
                  // favorite, sync-profile, id-number and engine version stay at their defaults.
                  if (addNumbers) {
                     ContactNumber cn = new ContactNumber();
                     cn.setId(cursor.getLong(cursor.getColumnIndex("number_field_id")));
                     cn.setNumber(cursor.getString(cursor.getColumnIndex("display_number")));
                     cn.setEmail(cursor.getString(cursor.getColumnIndex("display_email")));
                     cn.setFullNumber(cursor.getString(cursor.getColumnIndex("e164number")));
                     cn.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                     cn.setContactExtId(cursor.getLong(cursor.getColumnIndex("contact_id")));
                     cn.setInternal(cursor.getInt(cursor.getColumnIndex("is_zangi")) == 1);
                     ArrayList<ContactNumber> numbers = new ArrayList<>();
                     numbers.add(cn);
                     contact.setNumbers(numbers);
                  }
                  // TreeSet.add keeps the element already present when an equal one arrives, so
                  // the first row of an equal contact wins, together with its number.
                  contacts.add(contact);
               } while (cursor.moveToNext());
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
      }

      // Copies the set into a list in the set's sort order.
      return new ArrayList<>(contacts);
   }

   /**
    * Looks the contact up by contact_field_id, the value held in getId, reading the contacts table
    * only. Returns the first match, or null when nothing matches or the query fails.
    */
   public ZangiContact getContactByFieldId(long fieldId) {
      Cursor cursor = null;
      ZangiContact contact = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         String where = "(contact_field_id = '" + fieldId + "')";
         if (database != null) {
            cursor = database.query("contacts", contactColumns, where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
               contact = readContact(cursor);
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }
      return contact;
   }

   /**
    * Numbers are saved before the contact row because saveNumbers' best profile decides
    * contact_pp_uri. A null contact is ignored.
    */
   public void insertContact(ZangiContact contact) {
      if (contact == null)
         return;

      SQLiteDatabase writableCoreDb = DatabaseManager.getWritableCoreDb(context);
      ContentValues cv = new ContentValues();
      Profile profile = saveNumbers(contact);
      // The profile key is the full number of the best-scoring number, so the picture URI column
      // stores that number.
      String uri= profile!=null ? profile.getKey() : null;

      cv.put("extId", contact.getExtId());
      // contact_field_id stores getId, while extId stores getExtId, the value that
      // numbers.contact_id points to.
      cv.put("contact_field_id", contact.getId());
      cv.put("name", contact.getName());
      cv.put("firstName", contact.getFirstName());
      cv.put("name_prefix", contact.getPrefix());
      cv.put("name_suffix", contact.getSuffix());
      cv.put("name_middle", contact.getMiddleName());
      cv.put("lastName", contact.getLastName());
      cv.put("modifyDate", contact.getModifiedDate());
      cv.put("version", contact.getVersion());
      cv.put("contact_status", contact.getStatus());
      cv.put("table_contacts_invite_friends_status", contact.getInviteFriendsStatus());
      cv.put("table_contacts_is_my_refer", contact.getIsMyRefer());
      cv.put("table_contacts_invite_friend_text", contact.getInviteFriendText());
      cv.put("table_contacts_create_date", contact.getCreateDate());
      cv.put("contact_pp_uri", uri);
      cv.put("favorite", (contact.isFavorite()) ? 1 : 0);
      cv.put("zangi", (contact.isZangi()) ? 1 : 0);
      writableCoreDb.insert("contacts", null, cv);

      cv.clear();
   }

   /**
    * Deletes all of the contact's number rows, re-inserts the contact's current numbers through
    * saveNumbers and returns the best profile. The old rows are read first, so when checkFavorites
    * is set their favorite flags can be copied to the new numbers.
    */
   public Profile replaceNumbers(ZangiContact contact, boolean checkFavorites) {
    SQLiteDatabase writableCoreDb = DatabaseManager.getWritableCoreDb(context);
    List<ContactNumber> oldNumbers = getNumbers(contact, false);
    writableCoreDb.beginTransaction();
    try {
      // If the delete throws, no success mark is set, so endTransaction rolls the delete back; the
      // method still continues to the re-insert.
      writableCoreDb.delete("numbers", "contact_id = " + contact.getExtId(), null);
      writableCoreDb.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.info(TAG, "!!!!! can't delete contact numbers " + contact.getExtId());
      Logger.error(TAG, e.getMessage());
    }
    writableCoreDb.endTransaction();
      if (checkFavorites) {
          for (ContactNumber number : oldNumbers) {
             for (ContactNumber contactNumber : contact.getNumbers()) {
                // Old and new numbers are matched by display number only; an old number with a
                // null display number never passes a flag on. For example, an old favorite
                // "555-1234" keeps the new "555-1234" a favorite.
                if (number.getNumber() != null && number.getNumber().equals(contactNumber.getNumber())) {
                   contactNumber.setFavorite(number.isFavorite());
                }
             }
          }
      }
    return saveNumbers(contact);
}

   /**
    * Returns an empty set unless READ_CONTACTS is granted on the engine's context, or if that
    * check throws. zangi 1 yields one row per internal number and zangi 0 yields contacts whose
    * numbers all have is_zangi = 0; any other value runs no query and returns an empty set.
    */
   public TreeSet<ZangiContact> getContactsByZangi(int zangi) {
      try {
         boolean permission = (ContextCompat.checkSelfPermission(ZangiEngine.getInstance().getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
         if (!permission) {
            Logger.error(TAG, "CANT READ CONTACTS< NO PERMISSION!!!");
            return new TreeSet<>();
         }
      } catch (Exception e) {
         return new TreeSet<>();
      }
      TreeSet<ZangiContact> contacts = new TreeSet<>();
      Cursor cursor = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         if (database != null) {
            if (zangi == 1) {
               cursor = database.rawQuery("SELECT contacts.* FROM contacts, numbers WHERE contacts.extId = numbers.contact_id AND numbers.is_zangi = 1 ", null);
            } else if (zangi == 0) {
               // The subquery sums is_zangi per extId, so a single internal number removes the
               // whole contact from this result.
               cursor = database.rawQuery("select * from (SELECT c.*, sum(n.is_zangi) as iszangi FROM contacts as c,numbers as n where c.extId=n.contact_id GROUP BY extId) WHERE iszangi=0", null);
            }
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  ZangiContact contact = readContactWithNumber(cursor, true);
                  contacts.add(contact);
               } while (cursor.moveToNext());
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }
      return contacts;
   }

   /**
    * Finds one number row by value: input containing "@" is matched against display_email, other
    * input against display_number or e164number. Returns null for null or empty input, when
    * nothing matches, or on error.
    */
   public ContactNumber getNumberByValue(String number) {
      if (number == null || number.isEmpty())
         return null;
      ContactNumber contactNumber = null;
      Cursor cursor = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         if (database != null) {
            String where = number.contains("@") ? "(display_email = ?)" : "(display_number = ? OR e164number = ?)";
            String[] valueArr = number.contains("@") ? new String[]{number} : new String[]{number, number};

            // A null projection selects every column, and the limit "1" keeps only the first
            // match.
            cursor = database.query("numbers", null, where, valueArr, null, null, null, "1");
            if (cursor != null && cursor.moveToFirst()) {
               contactNumber = new ContactNumber();
               contactNumber.setId(cursor.getLong(cursor.getColumnIndex("number_field_id")));
               contactNumber.setNumber(cursor.getString(cursor.getColumnIndex("display_number")));
               contactNumber.setEmail(cursor.getString(cursor.getColumnIndex("display_email")));
               contactNumber.setFullNumber(cursor.getString(cursor.getColumnIndex("e164number")));
               contactNumber.setLabel(cursor.getString(cursor.getColumnIndex("label")));
               contactNumber.setContactExtId(cursor.getLong(cursor.getColumnIndex("contact_id")));
               contactNumber.setInternal(cursor.getInt(cursor.getColumnIndex("is_zangi")) == 1);
               contactNumber.setFavorite(cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1);
               contactNumber.setSyncProfile(cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1);
               contactNumber.setIdNumber(cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1);
               contactNumber.setEngineVersion(cursor.getString(cursor.getColumnIndex("table_number_engine_version")));

               // When the stored e164 value is missing for a phone lookup, the input string stands
               // in as the full number.
               if (contactNumber.getFullNumber() == null && !number.contains("@")) {
                  contactNumber.setFullNumber(number);
               }
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }
      return contactNumber;
   }

   /**
    * Updates one contact row and replaces its numbers. With addZangi set, prefix, suffix and
    * middle name are left as stored; the invite text and creation date are never written here. A
    * null contact is ignored.
    */
   public void updateContact(ZangiContact contact, boolean addZangi) {
      if (contact == null)
         return;

      try {
         String where = "";
         // A missing or non-positive extId switches the match to contact_field_id; for example
         // extId 0 and id 42 give "contact_field_id = 42". The stored row's extId is adopted so
         // that replaceNumbers links the numbers to that row.
         if (contact.getExtId() == null || contact.getExtId() < 1) {
            where = "(contact_field_id = " + contact.getId() + ")";
            ZangiContact contactPrev = getContactByFieldId(contact.getId());
            if (contactPrev != null) {
               contact.setExtId(contactPrev.getExtId());
            }
         } else {
            where = "(extId = " + contact.getExtId() + ")";
         }

         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);

         // The numbers are replaced with their favorites carried over, and the best profile's key
         // becomes the new contact_pp_uri.
         Profile profile = replaceNumbers(contact, true);
         String uri= profile!=null ? profile.getKey() : null;

         ContentValues cv = new ContentValues();

         cv.put("contact_field_id", contact.getId());
         if (!addZangi) {
            cv.put("name_prefix", contact.getPrefix());
            cv.put("name_suffix", contact.getSuffix());
            cv.put("name_middle", contact.getMiddleName());
         }
         cv.put("name", contact.getName());
         cv.put("firstName", contact.getFirstName());
         cv.put("lastName", contact.getLastName());
         cv.put("modifyDate", contact.getModifiedDate());
         cv.put("version", contact.getVersion());
         cv.put("contact_status", contact.getStatus());
         cv.put("table_contacts_invite_friends_status", contact.getInviteFriendsStatus());
         cv.put("table_contacts_is_my_refer", contact.getIsMyRefer());
         cv.put("contact_pp_uri", uri);
         cv.put("favorite", (contact.isFavorite()) ? 1 : 0);
         cv.put("zangi", (contact.isZangi()) ? 1 : 0);
         database.update("contacts", cv, where, null);

         cv.clear();
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage(), e);
      }
   }

   /**
    * Always attaches the row's number, when it has one.
    */
   private ZangiContact readContact(Cursor cursor) {
      return readContactWithNumber(cursor, true);
   }

   /**
    * Reads the cursor's current row without moving it. The name column is not read; among the
    * shown reads, only getFavoriteContacts sets it.
    */
   private ZangiContact readContactWithNumber(Cursor cursor, boolean addNumber) {
      ZangiContact contact = new ZangiContact();
      contact.setExtId(cursor.getLong(cursor.getColumnIndex("extId")));
      contact.setId(cursor.getLong(cursor.getColumnIndex("contact_field_id")));
      contact.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
      contact.setSuffix(cursor.getString(cursor.getColumnIndex("name_suffix")));
      contact.setPrefix(cursor.getString(cursor.getColumnIndex("name_prefix")));
      contact.setMiddleName(cursor.getString(cursor.getColumnIndex("name_middle")));
      contact.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
      contact.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modifyDate")));
      contact.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
      contact.setStatus(cursor.getInt(cursor.getColumnIndex("contact_status")));
      contact.setInviteFriendsStatus(cursor.getInt(cursor.getColumnIndex("table_contacts_invite_friends_status")));
      contact.setIsMyRefer(cursor.getInt(cursor.getColumnIndex("table_contacts_is_my_refer")));
      contact.setInviteFriendText(cursor.getString(cursor.getColumnIndex("table_contacts_invite_friend_text")));
      contact.setCreateDate(cursor.getLong(cursor.getColumnIndex("table_contacts_create_date")));
      contact.setPpUriSuffix(cursor.getString(cursor.getColumnIndex("contact_pp_uri")));
      contact.setZangi(cursor.getInt(cursor.getColumnIndex("zangi")) == 1);
      contact.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")) == 1);
      if (addNumber) {
         ContactNumber number = new ContactNumber(cursor);
         // The number is attached only if it has an email or a non-empty display number; otherwise
         // the contact comes back with no numbers.
         if (number.isHaveEmail() || (number.getNumber() != null && !number.getNumber().equals(""))) {
            contact.setZangi(contact.isZangi() || number.isInternal());
            contact.numbers.add(number);
            // When contact_pp_uri is empty, the attached number's full number is used instead.
            if ((contact.getPpUriSuffix() == null || contact.getPpUriSuffix().equals(""))
                    && !number.getFullNumber().equals("")) {
               contact.setPpUriSuffix(number.getFullNumber());
            }
         }
      }
      return contact;
   }

   /**
    * Sets is_syncProfile to 0 on every numbers row. The preceding query only checks that at least
    * one row exists, and any exception is ignored without logging.
    */
   public void resetSyncProfile() {
      SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
      if (database != null) {
         Cursor cursor = null;
         try {
            cursor = database.query("numbers", null, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
               ContentValues cv = new ContentValues();
               cv.put("is_syncProfile", 0);
               // A null where clause updates every row of the table.
               database.update("numbers", cv, null, null);
            }
         } catch (Exception e) {
         } finally {
            if (cursor != null)
               cursor.close();
         }
      }
   }

   /**
    * Writes every field of a number back to the row that has the same display number and contact
    * id. It does nothing when the number or its e164 value is null; boolean values are stored as 1
    * or 0.
    */
   public void updateNumber(ContactNumber number) {
      if (number == null || number.getE164Number() == null)
         return;
      try {
         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
         if (database != null) {
            ContentValues cv = new ContentValues();

            cv.put("display_number", number.getNumber());
            cv.put("display_email", number.getEmail());
            cv.put("e164number", number.getE164Number());
            cv.put("label", number.getLabel());
            cv.put("contact_id", number.getContactExtId());
            cv.put("is_zangi", number.isInternal());
            cv.put("is_favorite", number.isFavorite());
            cv.put("is_syncProfile", number.isSyncProfile());
            cv.put("table_number_id_number", number.isIdNumber());
            cv.put("table_number_engine_version", number.getEngineVersion());

            database.update("numbers", cv, "display_number = ? AND contact_id = ?", new String[]{number.getNumber(), String.valueOf(number.getContactExtId())});
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage(), e);
      }

   }

   /**
    * Loads a contact by extId together with the first joined number row, or returns null when
    * nothing matches or the query fails.
    */
   public ZangiContact getContactById(long extId) {
      Cursor cursor = null;
      ZangiContact contact = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         String query ="SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId WHERE extId" + " " + "=" + " " + "'" + extId + "'";
         if (database != null) {
            cursor = database.rawQuery(query,null);
            if (cursor != null && cursor.moveToFirst()) {
               contact = readContact(cursor);
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed())
            cursor.close();
      }
      return contact;
   }

   /**
    * Returns one object per joined row: a contact with three numbers appears three times, each
    * copy holding one number, and a contact with no numbers appears once.
    */
   public List<ZangiContact> getAllContacts() {
      List<ZangiContact> contacts = new ArrayList<ZangiContact>();
      Cursor cursor = null;
      try {
         SQLiteDatabase database = DatabaseManager.getReadableCoreDb(context);
         if (database != null) {
            String query = "SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId";
            cursor = database.rawQuery(query,null);
            if (cursor != null && cursor.moveToFirst()) {
               do {
                  ZangiContact contact = readContact(cursor);
                  contacts.add(contact);
               } while (cursor.moveToNext());
            }
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      } finally {
         if (cursor != null && !cursor.isClosed()) {
            cursor.close();
         }
      }
      return contacts;
   }

   /**
    * Scores how filled a profile is: an image counts 3, and first name, last name and key count 1
    * each, giving 0 to 6. For example, image plus key scores 4 and beats first name, last name and
    * key at 3.
    */
   public int countProfileFields(Profile profile) {
      int result = 0;
      String img= profile.getImg();
      String name=profile.getFirstName();
      String lastName=profile.getLastName();
      String key=profile.getKey();

      if (isNotEmpty(img)) {
         result += 3;
      }
      if (isNotEmpty(name)) {
         result++;
      }
      if (isNotEmpty(lastName)) {
         result++;
      }
      if (isNotEmpty(key)) {
         result++;
      }
      return result;
   }

   /**
    * Removes every contact and number row.
    */
   public void deleteAll() {
      try {
         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
         if (database != null) {
            database.delete("contacts", null, null);
            database.delete("numbers", null, null);
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      }
   }

   /**
    * Deletes the contact row and its numbers by the contact's extId.
    */
   public void deleteContact(ZangiContact contact) {
      deleteContactById(contact.getExtId());
   }

   /**
    * Number rows are matched through contact_id with the same id, so the contact's numbers are
    * removed along with its row.
    */
   public void deleteContactById(Long contactId)  {
      try {
         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
         String cWhere = "extId" + " " + "=" + " " + contactId;
         String nWhere = "contact_id" + " " + "=" + " " + contactId;
         if (database != null) {
            database.delete("contacts", cWhere, null);
            database.delete("numbers", nWhere, null);
         }

      } catch (Exception e) {
         Logger.error(TAG, e.getMessage());
      }
   }

   /**
    * Writes fav unchanged into the favorite column and also refreshes the zangi column from the
    * object, matching the row by extId. A null contact is ignored.
    */
   public void setContactFavorite(ZangiContact contact, int fav) {
      if (contact == null)
         return;
      SQLiteDatabase writableCoreDb = DatabaseManager.getWritableCoreDb(context);
      ContentValues cv = new ContentValues();
      cv.put("favorite", fav);
      cv.put("zangi", (contact.isZangi()) ? 1 : 0);
      writableCoreDb.update("contacts", cv, "(extId = ?)", new String[]{contact.getExtId().toString()});
      cv.clear();
   }

   /**
    * Returns favorite contacts built from the contacts table alone, so they carry no numbers. An
    * empty default display name from PhoneUtils returns an empty set before any query. ZANGI and
    * NON_ZANGI filter on contacts.zangi; any other filter returns all favorites.
    */
   public TreeSet<ZangiContact> getFavoriteContacts(ContactFilter filter) {
      String name = PhoneUtils.getDefaultDisplayName();
      if (TextUtils.isEmpty(name)) {
         return new TreeSet<>();
      }

      TreeSet<ZangiContact> result = new TreeSet<>();
      SQLiteDatabase readableDb = DatabaseManager.getReadableCoreDb(context);

      if (readableDb != null) {
         Cursor cursor = null;
         String where = "";
         switch (filter) {
            case ZANGI:
               where = " AND contacts.zangi = 1 ";
               break;
            case NON_ZANGI:
               where = " AND contacts.zangi = 0 ";
               break;
            default:
               break;
         }
         cursor = readableDb.rawQuery("SELECT * FROM contacts WHERE favorite = 1 " + where, null);

         if (cursor != null && cursor.moveToFirst()) {
            do {
               ZangiContact contact = new ZangiContact();

               // Unlike readContactWithNumber, this reads the name column but skips the version,
               // status, invite and picture fields.
               contact.setId(cursor.getLong(cursor.getColumnIndex("contact_field_id")));
               contact.setExtId(cursor.getLong(cursor.getColumnIndex("extId")));
               contact.setModifiedDate(cursor.getLong(cursor.getColumnIndex("modifyDate")));
               contact.setName(cursor.getString(cursor.getColumnIndex("name")));
               contact.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
               contact.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
               contact.setPrefix(cursor.getString(cursor.getColumnIndex("name_prefix")));
               contact.setSuffix(cursor.getString(cursor.getColumnIndex("name_suffix")));
               contact.setMiddleName(cursor.getString(cursor.getColumnIndex("name_middle")));
               contact.setFavorite(1 == cursor.getInt(cursor.getColumnIndex("favorite")));
               contact.setZangi(1 == cursor.getInt(cursor.getColumnIndex("zangi")));
               result.add(contact);
            } while (cursor.moveToNext());
         }
         cursor.close();
      }
      return result;
   }

   /**
    * Inserts a single number row with all ten columns, linked through the number's own contact
    * extId, and stores the new row id on the number. A null number is ignored.
    */
   public void insertNumber(ContactNumber number) {
      if (number == null)
         return;
      SQLiteStatement statement = null;
      try {
         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);

         statement = database.compileStatement("INSERT INTO numbers (display_number,display_email,e164number,label,contact_id,is_zangi,is_favorite,is_syncProfile,table_number_id_number,table_number_engine_version) VALUES (?,?,?,?,?,?,?,?,?,?)");

         if (database.isOpen()) {
            database.beginTransaction();
            try {

            statement.clearBindings();

            if (number.getNumber() == null)
               statement.bindNull(1);
            else
               statement.bindString(1, number.getNumber());
            if (number.getEmail() == null)
               statement.bindNull(2);
            else
               statement.bindString(2, number.getEmail());
            if (number.getE164Number() == null)
               statement.bindNull(3);
            else
               statement.bindString(3, number.getE164Number());
            if (number.getLabel() == null)
               statement.bindNull(4);
            else
               statement.bindString(4, number.getLabel());
            statement.bindLong(5, number.getContactExtId());
            statement.bindLong(6, number.isInternal() ? 1 : 0);
            statement.bindLong(7, number.isFavorite() ? 1 : 0);
            statement.bindLong(8, number.isSyncProfile() ? 1 : 0);
            statement.bindLong(9, number.isIdNumber() ? 1 : 0);
            if (number.getEngineVersion() == null)
               statement.bindNull(10);
            else
               statement.bindString(10, number.getEngineVersion());
            // The transaction covers this single insert; on a throw it rolls back and the outer
            // catch logs the error.
            number.setId(statement.executeInsert());
            database.setTransactionSuccessful();
            } finally {
               database.endTransaction();
            }
         }

      } catch (Exception e) {
         Logger.error(TAG, e.getMessage(), e);
      } finally {
         if (statement != null)
            statement.close();
      }
   }

   /**
    * Deletes rows whose display number equals the value, then rows whose email equals it, so one
    * string removes both kinds; e164number is not checked. Null or empty input is ignored.
    */
   public void deleteNumber(String number) {
      if (number == null || number.isEmpty())
         return;
      try {
         SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
         if (database != null) {
            database.delete("numbers", "display_number = ?", new String[]{number});
            database.delete("numbers", "display_email = ?", new String[]{number});
         }
      } catch (Exception e) {
         Logger.error(TAG, e.getMessage(), e);
      }

   }

   /**
    * Marks as profile-synced every row matching the email, or the number in either its display or
    * e164 form.
    */
   public void setNumberSyncProfile(String number, String email) {
      SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
      if (database != null) {
         ContentValues cv = new ContentValues();

         cv.put("is_syncProfile", 1);

         database.update("numbers", cv, "(display_email = ? OR display_number = ? OR e164number = ?)", new String[]{email, number, number});
      }
   }

   /**
    * Sets the engine version on rows matching the number in either form; the email clause is added
    * only when the email is non-empty.
    */
   public void setNumberEngineVersion(String version, String number, String email) {
      SQLiteDatabase database = DatabaseManager.getWritableCoreDb(context);
      if (database != null) {
         ContentValues cv = new ContentValues();

         cv.put("table_number_engine_version", version);

         if (email != null && !email.isEmpty()) {
            database.update("numbers", cv, "(display_email = ? OR display_number = ? OR e164number = ?)", new String[]{email, number, number});
         } else {
            database.update("numbers", cv, "(display_number = ? OR e164number = ?)", new String[]{number, number});
         }
      }
   }
}
