/*
 * Represents one member of a group chat, created empty, from a pipe-separated "jid|nickname"
 * string, or from one database cursor row. The number getter strips the domain from memberJid and
 * caches the result on first read, so a later change to memberJid does not refresh it. displayName
 * first tries the contact cache, then a location-service profile, then the nickname, email or
 * number, and it caches the result only in the non-contact branches.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import android.text.TextUtils
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao
import com.zalrebex.zangi.core.services.impl.ProfileService
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.fasterxml.jackson.annotation.JsonIgnore
import com.zalrebex.sociosnetwork.R
import java.io.Serializable

/**
 * Equality, ordering and hashCode use the jid with its domain suffix stripped.
 */
class ChatMember : Serializable, Comparable<ChatMember>  {

    /**
     * Backing cache for number; it is null until the first read.
     */
    @JsonIgnore
    @Transient
    private var _number: String? = null

    var id: Long = 0
    var groupId: Long = 0
    var groupUid: String? = null
    var memberNikeName: String? = null
    var memberEmail: String? = null
    var memberType: MemberRole = MemberRole.ADMIN
    var memberConfiguration: MemberConfiguration? = null
    /**
     * Identity, number, equality, hashing and ordering are all derived from this jid; it stays
     * empty unless a constructor sets it.
     */
    var memberJid: String = ""
    /**
     * Set only from the m_memberjid column in the cursor constructor, and excluded from both JSON
     * and Java serialization.
     */
    @JsonIgnore
    @Transient
    var userJidl: String? = null
        private set
    var animType: AnimationType? = null

    @JsonIgnore
    var callState: CallState? = null

    enum class CallState {
        CALLING,
        RINGING,
        IN_CALL,
        DECLINE,
        LEAVE
    }

    constructor() {
        memberType = MemberRole.ADMIN
    }

    constructor(s: String?, type: MemberRole) {
        // A null or empty string returns at once, so memberJid stays empty and memberType stays
        // ADMIN rather than taking type.
        if (TextUtils.isEmpty(s)) {
            return
        }
        // Example: "123@host|Bob" gives jid "123@host" and nickname "Bob"; trailing empty pieces
        // are dropped, so "123|" yields only the jid.
        val l = s!!.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        memberJid = l[0]
        if (l.size > 1) {
            this.memberNikeName = l[1]
        } else {
            // With no nickname in the string, the name comes from the transport service lookup on
            // the whole string and falls back to the contact cache when that entry has no display
            // name; a null lookup leaves the nickname null.
            val ce = ZangiEngine.getInstance().transportService.getContactNumber(s)
            if (ce != null) {
                if (ce.firstContact?.displayName == null) {
                    val c = ContactCache.findContactByNumber(s, null)
                    this.memberNikeName = c?.displayName
                } else {
                    this.memberNikeName =  ce.firstContact?.displayName
                }
            }
        }
        this.memberType = type
    }

    @get:JsonIgnore
    val number: String
        get() {
            if (_number == null) {
                _number = memberJid.replace("@msg.messenger.example", "")

            }
            return _number!!
        }

    @JsonIgnore
    var displayName: CharSequence = ""
        get() {
            // An empty string means the name has not been computed yet. A matching contact's name
            // is returned on every read without being stored, while the other branches store their
            // result so later reads skip the lookups.
            if (field == "") {
                var contact = ZangiEngine.getInstance().contactService.contactsCache.findContactByNumber(number, memberEmail)
                if (contact != null) return contact.name

                val userName: String = UserProfileHelper.getUsername()
                var profile = ZangiEngine.getInstance().getLocationService().getProfile(number)
                // The local user's own entry gets the "you" label, prefixed by the profile display
                // name when the profile has one.
                if (userName == number) {
                    field = if (profile == null || TextUtils.isEmpty(profile.displayName)) {
                        MainApplication.context.resources.getString(R.string.you)
                    } else {
                        profile.displayName + " " + MainApplication.context.resources.getString(R.string.you)
                    }
                } else {
                    var name = this.memberNikeName
                    if (name.isNullOrEmpty()) {
                        // Fallback order: nickname, then email when it is present and push is
                        // enabled, otherwise the number with a "+" prefix; ProfileService then
                        // chooses between the profile and this name.
                        name = if (memberEmail.isNullOrEmpty()  || !AppConstants.pushEnabled) "+$number" else memberEmail
                    }

                    field = ProfileService.getProfileDisplayName(profile, name)
                }
            }
            return field
        }

    enum class AnimationType {
        NONE,
        RIGHT_ANIMATION,
        LEFT_ANIMATION,
        TOP_ANIMATION,
        BOTTOM_ANIMATION
    }

    @JsonIgnore
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("\nChatMember {")
        sb.append("\nuserJidl = '").append(userJidl).append('\'')
        sb.append(",\n memberJid = '").append(memberJid).append('\'')
        sb.append(",\n memberType = ").append(memberType)
        sb.append(",\n groupUid = '").append(groupUid).append('\'')
        sb.append(",\n groupId = ").append(groupId)
        sb.append(",\n id = ").append(id)
        sb.append("\n}")
        return sb.toString()
    }

    @JsonIgnore
    override fun equals(other: Any?): Boolean {
        // null or a non-ChatMember argument is never equal.
        val otherJid = (other as? ChatMember ?: return false).memberJid
        // Identical raw jids match at once; otherwise jids that differ only in their domain suffix
        // still count as equal.
        if (memberJid == otherJid) return true

        val jid = PhoneUtils.stripDomainSuffix(memberJid)
        val otherJid2 = PhoneUtils.stripDomainSuffix(otherJid)

        // Different stripped jids fall back to the reference identity check from Any.equals.
        if (jid != otherJid2) return super.equals(other)
        return true
    }

    @JsonIgnore
    override fun hashCode(): Int {
        // Only the stripped jid, which equals compares, goes into the hash.
        return PhoneUtils.stripDomainSuffix(memberJid).hashCode()
    }

    @JsonIgnore
    override fun compareTo(other: ChatMember): Int {
        // Agrees with equals: 0 when the raw or stripped jids match, otherwise the lexicographic
        // order of the stripped jids.
        if (this.memberJid == other.memberJid) return 0
        val jid = PhoneUtils.stripDomainSuffix(this.memberJid)
        val otherJid = PhoneUtils.stripDomainSuffix(other.memberJid)
        if (jid != otherJid) return jid.compareTo(otherJid)
        return 0

    }

    constructor(cursor: Cursor) {
        val id = cursor.getLong(cursor.getColumnIndex("m_id"))
        val jid = cursor.getString(cursor.getColumnIndex("m_chatjid"))
        val email = cursor.getString(cursor.getColumnIndex("m_chatemail"))
        val nameNick = cursor.getString(cursor.getColumnIndex("m_member_nike_name"))
        val groupId = cursor.getLong(cursor.getColumnIndex("m_member_group_id"))
        val groupUid = cursor.getString(cursor.getColumnIndex("m_member_chat_uid"))
        val typeNumber = cursor.getInt(cursor.getColumnIndex("m_memberrole"))
        val memberJid = cursor.getString(cursor.getColumnIndex("m_memberjid"))
        val confIndex = cursor.getColumnIndex("m_member_configuration_id")
        // The m_chatjid column becomes memberJid while m_memberjid goes to userJidl.
        this.memberJid = jid
        this.memberEmail = email
        this.memberNikeName = nameNick
        this.id = id
        this.groupId = groupId
        this.groupUid = groupUid
        this.memberType = MemberRole.valueOf(typeNumber)
        this.userJidl = memberJid
        // The configuration is loaded through MemberConfigurationDao only when the query includes
        // its column.
        if (confIndex > -1) this.memberConfiguration = MemberConfigurationDao.getById(cursor.getLong(confIndex))
    }

}
