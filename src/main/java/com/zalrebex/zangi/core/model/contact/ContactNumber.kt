/*
 * Models one phone number or email linked to contacts, built from a cursor row, a Parcel or JSON,
 * with engine-side fields kept out of JSON. Most logic reads fullNumber through a getter that
 * rebuilds missing or zero-prefixed values from the display number, and e164Number, key, equals
 * and compareTo all depend on it. The contacts set holds the owning ZangiContacts, one per extId.
 * The companion object serves as the Parcelable creator and also resolves a display name for a
 * number.
 */
package com.zalrebex.zangi.core.model.contact

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.activity.LastActivity
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.Typed
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.io.Serializable

@JsonIgnoreProperties("internal", "contactExtId", "syncProfile", "engineVersion", "idNumber", "userLastActivity", "profile", "key", "name")
open class ContactNumber : Parcelable, Serializable, Comparable<ContactNumber>, Typed {

    /**
     * Keeps one owner per extId: any entry with the same extId is removed first, so the passed
     * object replaces it. Throws if contacts is null.
     */
    @JsonIgnore
    fun addContact(contact: ZangiContact) {
        var realContact: ZangiContact? = null
        for (cc in contacts!!) {
            if (cc.extId == contact.extId) {
                realContact = cc
                break
            }
        }
        if (realContact != null)
            contacts!!.remove(realContact)
        contacts!!.add(contact)

    }

    @JsonIgnore
    fun addConversation(conversation: Conversation) {
        conversations.add(conversation)
    }

    /**
     * True when the other's fullNumber contains this one's as a substring, or else when the
     * other's display number contains this one's; for example, fullNumber 1234 against 991234
     * gives true. Empty values never match, and reading fullNumber may rewrite either object's
     * stored value.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ContactNumber) {
            val otherContactNumber = other as ContactNumber?
            val fullNumber = otherContactNumber!!.fullNumber
            val fullNumber1 = fullNumber
            val myFullNumber = this.fullNumber

            if (!TextUtils.isEmpty(fullNumber1) && !TextUtils.isEmpty(myFullNumber) && fullNumber1!!.contains(myFullNumber!!)) {
                return true
            }

            if (!TextUtils.isEmpty(otherContactNumber.number) && !TextUtils.isEmpty(number) && otherContactNumber.number?.contains(number!!) ?: false) {
                return true
            }
        }

        return false
    }

    public override fun hashCode(): Int {
        return (200 + id).toInt()
    }

    @get:JsonIgnore
    val e164Number: String?
        get() = fullNumber

    /**
     * Returns the HashSet's first element in iteration order, which is not insertion order, or
     * null when the set is null or empty.
     */
    @get:JsonIgnore
    val firstContact: ZangiContact?
        get() {
            if (contacts == null)
                return null
            for (ext in contacts!!) {
                return ext
            }
            return null
        }

    /**
     * Uses the email when it is non-empty, and otherwise fullNumber; neither getter returns null,
     * so the key is empty only when both are empty.
     */
    @get:JsonIgnore
    val key: String?
        get() {
            var key: String? = ""
            if (email != null && email != "")
                key = email
            else if (fullNumber != null)
                key = fullNumber

            return key
        }

    @JsonIgnore
    private var mName: String? = null
    @JsonIgnore
    fun getName(): String? {
        return mName
    }

    @JsonIgnore
    fun setName(name: String?) {
        mName = name
    }

    val isHaveEmail: Boolean
        @JsonIgnore
        get() = !TextUtils.isEmpty(email)

    var id: Long = 0
    var number: String? = null
    var email: String? = null
        get() {
            if (field == null) field = ""
            return field
        }
    var label: String? = null
    var isFavorite: Boolean = false
    var isZangi: Boolean = false
    var fullNumber: String? = ""
        get() {
            // missing or local-format values are rebuilt from the display number
            if (field == null || field!!.isEmpty() || field!!.startsWith("0")) {
                val num = number
                if (num != null) {
                    // The rebuilt value is cached in the field, and when conversion gives an empty
                    // string the raw display number is used instead; later reads skip this unless
                    // the value starts with 0.
                    field = PhoneUtils.toNumberWithoutPlus(num, PhoneUtils.getArmenianZipCode(), false)
                    if (field == "") field = num
                }
            }
            if (field == null) field = ""
            return field
        }
        set(value) {
            var newValue = value

            if (newValue != null && newValue != "" && newValue!!.startsWith("+")) {
                // Every plus is removed, not only a leading one: +1234 becomes 1234.
                newValue = newValue!!.replace("+", "")
            }

            if (newValue == null) field = ""
            else field = newValue
        }
    @JsonIgnore
    var isSyncProfile: Boolean = false
    @JsonIgnore
    open var contactExtId: Long = 0
    @JsonIgnore
    var engineVersion: String? = ""
    @JsonIgnore
    var isIdNumber: Boolean = false
    /**
     * addContact and removeContact use !! on this set and throw if it was set to null;
     * firstContact tolerates null.
     */
    @JsonIgnore
    var contacts: HashSet<ZangiContact>? = HashSet()
    @JsonIgnore
    var conversations: HashSet<Conversation> = HashSet()
    @JsonIgnore
    @Transient
    var userLastActivity: LastActivity? = null

    @JsonIgnore
    var profile: Profile? = null

    constructor() {}

    /**
     * Expects a cursor positioned on a row that has all these columns. Flag columns mean true only
     * when they hold 1, and a null e164number or engine version becomes an empty string.
     */
    constructor(cursor: Cursor) {
        id = cursor.getLong(cursor.getColumnIndex("number_field_id"))
        number = cursor.getString(cursor.getColumnIndex("display_number"))
        email = cursor.getString(cursor.getColumnIndex("display_email"))
        fullNumber = cursor.getString(cursor.getColumnIndex("e164number")) ?: ""
        label = cursor.getString(cursor.getColumnIndex("label"))
        contactExtId = cursor.getLong(cursor.getColumnIndex("contact_id"))
        setInternal(cursor.getInt(cursor.getColumnIndex("is_zangi")) == 1)
        isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1
        isSyncProfile = cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1
        engineVersion = cursor.getString(cursor.getColumnIndex("table_number_engine_version")) ?: ""
        isIdNumber = cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1
    }

    constructor(parcel: Parcel) : this() {
        readFromParcel(parcel)
    }

    /**
     * Reads in the same sequence that writeToParcel writes; contacts, conversations, profile and
     * isIdNumber are not carried and keep their defaults.
     */
    private fun readFromParcel(`in`: Parcel) {
        id = `in`.readLong()
        number = `in`.readString()
        fullNumber = `in`.readString()
        email = `in`.readString()
        label = `in`.readString()
        isFavorite = `in`.readByte().toInt() != 0
        setInternal(`in`.readByte().toInt() != 0)
        isSyncProfile = `in`.readByte().toInt() != 0
        contactExtId = `in`.readLong()
        mName = `in`.readString()
        engineVersion = `in`.readString() ?: ""
    }

    fun ZangiNumber(`in`: Parcel) {
        readFromParcel(`in`)
    }

    /**
     * Ignores this instance's own state: true only when some entry's display number equals the
     * given one exactly; a null list or number gives false.
     */
    fun hasNumber(contactNumbers: List<ContactNumber>?, number: String?): Boolean {
        if (contactNumbers == null || number == null) return false
        for (contactNumber in contactNumbers) {
            if (contactNumber.number ==  number) {
                return true
            }
        }
        return false
    }

    /**
     * Matches by extId, so a different instance with that extId is removed.
     */
    @JsonIgnore
    fun removeContact(contact: ZangiContact) {
        var realContact: ZangiContact? = null
        for (cc in contacts!!) {
            if (cc.extId == contact.extId) {
                realContact = cc
                break
            }
        }
        if (realContact != null)
            contacts!!.remove(realContact)
    }

    /** Kotlin callers read and set this as a property as well as through isInternal/setInternal. */
    @get:JsonIgnore
    var isInternal: Boolean
        /**
         * JvmName renames these accessors so they do not clash with the isInternal() and
         * setInternal() functions below, which have the same JVM signatures.
         */
        @JvmName("isInternalValue") get() = isZangi
        @JvmName("setInternalValue") set(value) { isZangi = value }

    fun isInternal(): Boolean {
        return isZangi
    }

    fun setInternal(isZangi: Boolean) {
        this.isZangi = isZangi
    }

    @JsonIgnore
    override fun getType(): GalleryObjectType = GalleryObjectType.ZANGI_NUMBER

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(number)
        dest.writeString(fullNumber)
        dest.writeString(email)
        dest.writeString(label)
        dest.writeInt(if (isFavorite) 1 else 0)
        dest.writeInt(if (isInternal()) 1 else 0)
        dest.writeInt(if (isSyncProfile) 1 else 0)
        dest.writeLong(contactExtId)
        dest.writeString(mName)
        dest.writeString(engineVersion)
    }

    /**
     * Returns only 0 or 1: 0 when both fullNumbers are non-empty and equal, or when both display
     * numbers are; otherwise 1 in either direction, so numbers 12 and 34 give 1 both ways.
     */
    override fun compareTo(another: ContactNumber): Int {
        return if (!TextUtils.isEmpty(another.fullNumber) && !TextUtils.isEmpty(fullNumber)
                && another.fullNumber == fullNumber) 0 else if (!TextUtils.isEmpty(another.number) && !TextUtils.isEmpty(number)
                && another.number == number) 0 else 1

    }

    companion object CREATOR : Parcelable.Creator<ContactNumber> {

        override fun createFromParcel(parcel: Parcel): ContactNumber {
            return ContactNumber(parcel)
        }

        override fun newArray(size: Int): Array<ContactNumber?> {
            return arrayOfNulls(size)
        }

        /**
         * Tries the contacts cache first, then the display name of a profile from the location
         * service, then storeName; the result is never null and is empty when all three are empty.
         */
        @JsonIgnore
        fun getNumberName(number: String, storeName: String?): String? {
            var pName: String? = null

            val engine = ZangiEngine.getInstance()
            val manager = engine.contactService

            val zangiContact = manager.contactsCache.findContactByNumber(number, storeName)
            if (zangiContact != null) {
                val firstName = zangiContact.firstName
                // Names are joined with a space when both exist, and an empty first name yields
                // the last name; for example, first A with no last name gives A.
                pName = if (firstName != null && firstName != "") (if (zangiContact.lastName.isNullOrEmpty()) firstName else firstName + " " + zangiContact.lastName) else zangiContact.lastName
            }

            if (pName == null || pName == "") {
                val zEngine = ZangiEngine.getInstance()
                val profile = zEngine.locationService.findProfile(number)
                pName = profile?.displayName
            }

            return if (pName == null || pName == "")
                if (storeName == null || storeName == "") "" else storeName
            else
                pName
        }
    }

}
