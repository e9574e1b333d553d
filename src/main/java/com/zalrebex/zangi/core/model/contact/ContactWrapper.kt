/*
 * Wraps either a contact or a synthetic list row (section letter, header, divider, search
 * placeholder), with its view type in mType and its sort key in name. Each type setter chooses the
 * type and builds name from a fixed prefix, often followed by an upper-cased name and the extId,
 * so list order comes from these strings rather than from mType. compareTo has side effects beyond
 * comparing. On equal names it moves a section's children into this wrapper and makes both
 * wrappers share one contact object.
 */
package com.zalrebex.zangi.core.model.contact

class ContactWrapper : Comparable<ContactWrapper> {
    var name: String = ""
    var realName: String = ""
    var mType: Int = 0
    var contactObj: ZangiContact? = null
        set(h) {
            field = h
            extId = h?.extId!!
            fullNumber = h.numbers[0]!!.fullNumber ?: ""
        }
    /**
     * Back-reference to the section wrapper that took this row as a child in compareTo.
     */
    var letterContactWrapper: ContactWrapper? = null
    /**
     * Child rows of a section, filled by compareTo when two wrappers with equal names meet.
     */
    var contactWrappers: ArrayList<ContactWrapper>
    /**
     * extId is written by both the contactObj and favoriteObj setters; fullNumber is written only
     * by contactObj.
     */
    var extId: Long = 0
        private set
    var fullNumber: String = ""
        private set
    var isInCall = false
    var isOnline = false

    var favoriteObj: ZangiContact? = null
        set(l) {
            field = l

            mType = FAVOR_TYPE
            val compareName = l?.compareName
            realName = if (compareName != null && compareName.length > 0) compareName.substring(0, 1).toUpperCase() else " "
            name = "\ufffd\ufffd" + l?.compareName + l?.extId
            extId = l?.extId!!
        }

    enum class TYPE {
        FAVORITENUMBER,
        ZANGICONTACT
    }

    /**
     * Counts only children whose contact is set and whose isZangi flag is true; children without a
     * contact are skipped, so an empty list gives 0.
     */
    val internalContactWrappersSize: Int
        get() {
            var counter = 0
            for (zangiContactWrapper in contactWrappers) {
                if (zangiContactWrapper.contactObj == null)
                    continue

                if (zangiContactWrapper.contactObj!!.isZangi)
                    counter++
            }

            return counter
        }

    /**
     * Returns whatever the last type setter stored, or CONTACT_TYPE (0) when none ran.
     */
    val itemViewType: Int
        get() = mType

    init {
        contactWrappers = ArrayList<ContactWrapper>()
    }

    /**
     * Any assignment turns this wrapper into the not-found row; the stored text itself is not part
     * of the sort key.
     */
    var notFinded: String = ""
        set(value) {
            field = value
            mType = NO_FINDED_CONTACT
            name = "\ufffd"
        }

    fun setSubListFavorite() {
        mType = HEADER_PANDING_TYPE
        name = "\ufffd\ufffd\ufffdA"
    }

    /**
     * realName keeps the bare letter for display, while name carries the prefixed sort key.
     */
    fun setSectionType(letter: String) {
        mType = SECTION_TYPE
        name = "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + letter
        realName = letter
    }

    /**
     * Upper-casing makes names that differ only in letter case sort together. The extId suffix
     * keeps same-named contacts from comparing equal and triggering the merge in compareTo.
     * Example: "ann" with "7" ends in "ANN7".
     */
    fun setPadingTypeList(compareName: String, extId: String) {
        mType = PANDING_TYPE_LIST
        val compareName8 = compareName.toUpperCase()
        name = ("\ufffd\ufffd\ufffd\ufffd"
                + compareName8 + extId)
    }

    fun setIsReferList(compareName: String, extId: String) {
        mType = IS_MY_REFER_FRIEND_LIST
        val compareName8 = compareName.toUpperCase()
        name = ("\ufffd\ufffd\ufffd\ufffd\ufffd"
                + compareName8 + extId)
    }

    fun setIsReferTitle() {
        mType = IS_MY_REFER_TYPE
        name = "\ufffd\ufffd\ufffd\ufffd\ufffdA"
    }

    fun setRequestDivider() {
        mType = HEADER_REQUEST_TYPE
        name = "\ufffdC"
    }

    fun setFavoriteDivider() {
        mType = HEADER_FAVORITE_TYPE
        name = "\ufffdE"
    }

    fun setSubListInviteToSocios() {
        mType = INVITE_TYPE
        name = "\ufffdB"
    }

    fun setRequestTypeList(compareName: String, extId: String) {
        mType = REQUEST_TYPE_LIST
        val firstName8 = compareName.toUpperCase()
        name = "\ufffd\ufffd" + firstName8 + extId
    }

    fun setSubListFind() {
        mType = FIND_TYPE
        name = "\ufffdA"
    }

    fun setContactType(compareName: String, extId: String) {
        mType = CONTACT_TYPE
        val compareName8 = compareName.toUpperCase()
        name = ("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd"
                + compareName8 + extId)
    }

    // Equal names merge a section's children into this wrapper and share the contact with more numbers.
    override fun compareTo(other: ContactWrapper): Int {
        val nameComparingResult = name.compareTo(other.name)

        // Children are appended without being removed from other, so both wrappers then list them;
        // each child's back-reference is pointed at this wrapper.
        if (nameComparingResult == 0 && other.itemViewType == ContactWrapper.SECTION_TYPE) {
            for (wrapper in other.contactWrappers) {
                contactWrappers.add(wrapper)
                wrapper.letterContactWrapper = this
            }
        }

        if (nameComparingResult == 0) {
            // When both sides hold a contact, the one with more numbers wins, and on a tie this
            // wrapper takes other's contact. Assigning through the setter also overwrites extId
            // and fullNumber.
            if (contactObj != null && other.contactObj != null) {
                if (contactObj!!.numbers.size > other.contactObj!!.numbers.size) {
                    other.contactObj = contactObj
                } else {
                    contactObj = other.contactObj
                }
            }
        }

        return nameComparingResult
    }

    /**
     * Values returned by itemViewType. They are distinct ids, not positions: 3 and 4 are absent.
     */
    companion object {
        const val CONTACT_TYPE = 0
        const val FAVOR_TYPE = 1
        const val SECTION_TYPE = 2
        const val NO_FINDED_CONTACT = 5

        const val FIND_TYPE = 12
        const val SUB_LIST_CREATE_GROUP_TYPE = 11
        const val PANDING_TYPE_LIST = 17
        const val REQUEST_TYPE_LIST = 15
        const val HEADER_REQUEST_TYPE = 14
        const val INVITE_TYPE = 13
        const val HEADER_FAVORITE_TYPE = 6
        const val SUB_LIST_ADD_FAVORITE_TYPE = 8
        const val SUB_LIST_INVITE_TYPE = 7
        const val HEADER_PANDING_TYPE = 16
        const val HEADER_PERSONAL_TYPE = 9
        const val PERSONAL_TYPE = 10
        const val IS_MY_REFER_TYPE = 18
        const val IS_MY_REFER_FRIEND_LIST = 19
    }
}
