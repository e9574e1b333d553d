/*
 * Models one chat, either a one-to-one chat keyed by a phone-number JID or a group chat when
 * zangiGroup is set. Most group getters read from zangiGroup and return fixed defaults when it or
 * the field they need is null. One-to-one chats resolve their display name through contactNumber,
 * the contact cache and the location service's profile lookup. An instance is built empty, from a
 * JID, or from a database Cursor row; the createSingleChat* methods then fill e164number and
 * conversationJid and set isComplete. The Cursor constructor also passes the stored last message
 * to the transport service listener.
 */
package com.zalrebex.zangi.core.model.sms

import android.content.Context
import android.database.Cursor
import android.text.TextUtils

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.enums.GalleryObjectType
import com.zalrebex.zangi.core.mute.MuteItem
import com.zalrebex.zangi.core.model.contact.ContactNumber
import com.zalrebex.zangi.core.model.contact.Profile
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.Typed
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.utils.contactcache.ContactCache
import com.fasterxml.jackson.annotation.JsonIgnore

import com.zalrebex.sociosnetwork.R

import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

class Conversation : Serializable, Comparable<Conversation>, Typed {

    var conversationJid: String = ""
    /**
     * The one-argument addMember(ZangiContact) builds the key from the contact's displayNumber
     * plus a fixed suffix, while addMember(key, member) uses the caller's key as given; the map is
     * only written in this class.
     */
    private val members = HashMap<String, ZangiContact>()
    var displayName: String? = null
    var displayDate = Date()
    var isOutgoingSMS: Boolean = false

    @JsonIgnore
    @Transient
    var lastMessageSpanable: CharSequence? = null

    var unreadMsgCount: Int = 0
    var zangiMessages:ZangiMessage? = null
    /**
     * Loaded from the "DELETED_GROUP" preferences in the no-argument constructor and, for group
     * rows only, in the Cursor constructor. It stays null for the JID constructor or when the
     * preference is absent, and isKicked reads it.
     */
    private var deletedGroupSet: MutableSet<String>? = null
    var conversationFildId: Long = 0
    var backgroundPath: String? = null
    var lastMessageId: Long? = null
    var replyMessageId: Long? = null
    var editMessageId: Long? = null
    var lastUpdateDate: Long = 0
    var groupId: Long? = null
    var displayEmail: String? = null
    var pinnedDate: Long = 0
    var lastMessage: String? = null

    @JsonIgnore
    @Transient
    var contactNumber: ContactNumber? = null
    var isNew: Boolean = false
    var incompleteText: String? = null
        set(incompleteText) {
            if (incompleteText == null || incompleteText == "null" || incompleteText.length <= 0) {
                field = ""
                return
            }
            // Trim whitespace and control characters from both ends
            var len = incompleteText.length - 1
            var st = 0
            var trig = false

            // trig is false while st skips leading blanks; the first non-blank flips it, and len
            // then steps back over trailing blanks. For "   ", st reaches 3, which is past len 2,
            // so the loop ends and subSequence(3, 3) gives "".
            while (st <= len) {
                val check = if (trig) len else st
                val check24 = incompleteText.get(check) <= ' '
                if (trig) {
                    if (!(check24))
                        break
                    else len--
                } else {
                    if (check24)
                        st++
                    else
                        trig = true
                }
            }
            field = incompleteText.subSequence(st, len + 1).toString()
        }
    var e164number: String? = null
        get() {
            // The number is derived lazily from conversationJid by stripping its domain suffix,
            // and it is cached in the backing field. Setting it to null or empty makes the next
            // read derive it again.
            if (field == null || field!!.isEmpty()) {
                field = PhoneUtils.stripDomainSuffix(conversationJid)
            }
            return field
        }
    var isGroup: Boolean = false
        get() = zangiGroup != null
    var zangiGroup: ZangiGroup? = null
    var isPinned: Boolean = false
    var isSystemMessage: Boolean = false
    var isComplete: Boolean =false
    var isFromServer: Boolean = false
    var isOnline: Boolean = false
    var currentMute: MuteItem? = null
    var isGroupCall: Boolean = false

    private val personalContactName: String
        get() {
            // Used for the user's own chat: it gives "<profile name> (<you>)" when the profile has
            // a name, otherwise only the localized "you" string.
            var name = if(contactNumber?.profile != null && !TextUtils.isEmpty(contactNumber!!.profile!!.displayName)){
                contactNumber?.profile!!.displayName + " (" + MainApplication.context.getString(R.string.you) + ")"
            }else MainApplication.context.getString(R.string.you)
            return name

        }

    override fun getType(): GalleryObjectType = GalleryObjectType.CHAT_CONTACTS

    val conversationId: String
        get() = conversationJid

    val conversationGroupName: String?
        get() = zangiGroup?.filedName

    val me: ChatMember?
        get() {
            zangiGroup?.let {
                return it.me
            }
            return null
        }

    val owner: ChatMember?
        get() {
            zangiGroup?.let {
                return it.owner
            }
            return null
        }

    val name: String
        get() {
            // For a group, the group's name is used, or the literal "Group" when there is no group
            // or it has no name.
            if (isGroup) {
                zangiGroup?.let {
                    if (it.name != null) {
                        return it.name!!
                    }
                }
                return "Group"
            } else {
                val profileName: String
                val contact: ZangiContact?
                if (contactNumber?.firstContact?.name != null && contactNumber?.firstContact?.name != "") {
                    profileName = if (isPersonal) {
                        personalContactName
                    } else {
                        contactNumber?.firstContact!!.name
                    }
                } else if (ContactCache.findContactByNumber(contactNumber?.number, null) != null) {
                    contact = ContactCache.findContactByNumber(contactNumber?.number, null)
                    profileName = contact?.displayName ?: ""
                } else if (isPersonal) {
                    profileName = personalContactName
                } else {
                    // Fall back to the stored profile, or load it when the number has none
                    val profile: Profile? = if (contactNumber?.profile == null) {
                        ZangiEngine.getInstance().locationService.getProfile(contactNumber?.number)
                    } else {
                        contactNumber?.profile
                    }
                    profileName = ZangiProfileServiceImpl.getProfileDisplayName(profile, profile?.nickName ?: "")
                }
                return profileName
            }
        }

    val displayNumber: String
        get() {
            // Without a contactNumber this returns an empty string.
            if (contactNumber == null) {
                return ""
            }
            // An email takes precedence only while AppConstants.pushEnabled is set. Otherwise the
            // result is "+" followed by fullNumber, so fullNumber "15550100" gives "+15550100".
            if (contactNumber!!.email != null && contactNumber!!.email != "" && AppConstants.pushEnabled) {
                return contactNumber!!.email!!
            }
            return "+" + contactNumber!!.fullNumber
        }

    val isGroupAvatarExist: Boolean
        get() {
            if (zangiGroup != null) {
                zangiGroup!!.let {
                    val isAvatarExist = it.isAvatarExist
                    // This expects isAvatarExist to be set whenever a group exists; a null there
                    // throws.
                    return isAvatarExist!!
                }
            }
            return false
        }

    val isGroupCreated: Boolean
        get() {
            // This returns true when there is no group or when isCreated is unset, so only an
            // explicit false reports the group as not created.
            zangiGroup?.let {
                if (it.isCreated != null) {
                    return it.isCreated!!
                }
            }
            return true
        }

    val isActive: Boolean
        get() {
            // Like isGroupCreated, an unset flag or a missing group counts as active.
            this.zangiGroup?.let {
                return if (it.isActive != null) it.isActive!! else true
            }
            return true
        }

    val isDeletedGroup: Boolean
        get() {
            // For a group, isDeleted must be non-null or the !! throws; a conversation that is not
            // a group is never deleted.
            if (isGroup && zangiGroup != null) {
                zangiGroup!!.let {
                    val isDeleted = it.isDeleted
                    return isDeleted!!
                }
            }
            return false
        }

    val membersCount: Int
        get() {
            // This returns 0 both when there is no group and when its member list is null.
            if (zangiGroup != null && zangiGroup!!.actualMembers != null) {
                return zangiGroup!!.actualMembers!!.size
            }
            return 0
        }

    fun getMembers(): List<ChatMember> {
        if (zangiGroup != null) {
            zangiGroup!!.let {
                // For a group, actualMembers must be non-null; a conversation that is not a group
                // gets a new empty list.
                return it.actualMembers!!
            }
        } else {
            return ArrayList()
        }
    }

    val isKicked: Boolean
        get() {
            // An unset kicked flag means not kicked. Otherwise the result is true when the flag is
            // set or when the group's filedUid is in deletedGroupSet; if the set is null, the
            // elvis returns false from the getter.
            if (this.isGroup && zangiGroup != null) {
                zangiGroup!!.let {
                    if (it.isKicked != null) {
                        return it.isKicked!! ||
                                (deletedGroupSet?.contains(it.filedUid) ?: return false)
                    }
                    return false
                }
            }
            return false
        }

    val isMuted: Boolean
        get() {
            // Any mute item whose type is not NOT_MUTED counts as muted; a null currentMute counts
            // as not muted.
            return currentMute?.takeIf { it.muteType != MuteItem.MuteType.NOT_MUTED }?.let { true } ?: false
        }

    val adminsCount: Int
        get() {
            zangiGroup?.let {
                // This adds one to the number of ADMIN members, so two admins give 3. A group with
                // a null member list, or a chat that is not a group, gives 1.
                return (it.actualMembers?.filter { it.memberType == MemberRole.ADMIN }?.count() ?: 0) + 1
            }

            return 1
        }

    val isPersonal: Boolean
        get() {
            // This is true when the chat's number equals PhoneUtils.getDefaultDisplayName(), which
            // drives the "you" labels in name.
            return PhoneUtils.getDefaultDisplayName() == e164number
        }

    val myState: MemberRole
        get() {
            // This finds the member whose number equals the logged-in username. It returns DELETED
            // when no member matches, when there is no group, or when the member list is null.
            if (this.zangiGroup != null && this.zangiGroup!!.actualMembers != null) {
                for (member in this.zangiGroup!!.actualMembers!!) {
                    if (member.number == UserProfileHelper.getUsername()) {
                        return member.memberType
                    }
                }
            }
            return MemberRole.DELETED
        }

    fun addMember(member: ZangiContact) {
        // Contacts added with the same displayNumber overwrite each other under the same key.
        members[member.displayNumber + "@msg.example"] = member
    }

    /**
     * Despite the "IfNeeded" name, this builds a new ContactNumber on every call. Both number and
     * fullNumber are set to the JID, and isInternal is the inverse of isOutgoingSMS.
     */
    fun createContactNumberForConversationIfNeeded(): ContactNumber {
        val number = ContactNumber()
        number.email = displayEmail
        number.fullNumber = conversationJid
        number.number = conversationJid
        number.isInternal = !isOutgoingSMS
        return number
    }

    fun createSingleChat(incomingE164number: String) {
        // replace removes every '+' in the string, not only the leading one, so "+15550100"
        // becomes "15550100".
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        conversationJid = e164number!!
        // Reusing the shared contactNumbersMap entry lets conversations with the same JID share
        // one ContactNumber. A missing entry is created with the fetched profile, or an empty
        // Profile, and is stored in the map before use.
        var number = ZangiEngine.getInstance().contactService.contactsCache.contactNumbersMap[conversationJid]
        if (number == null) {
            number = createContactNumberForConversationIfNeeded()
            val profile = ZangiEngine.getInstance().locationService.getProfile(conversationJid)
            number.profile = profile ?: Profile()
            ZangiEngine.getInstance().contactService.contactsCache.contactNumbersMap[conversationJid] = number
        }
        // The number keeps a link back to this conversation, and contactNumber is assigned only
        // after that link exists.
        number.addConversation(this)
        contactNumber = number
        isComplete = true
    }

    /**
     * Unlike createSingleChat, this never sets contactNumber. It only picks an email from the
     * contact's numbers that match by number or fullNumber; when several match, the last one with
     * an email wins.
     */
    fun createSingleChatWithContact(contact: ZangiContact, incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        val numbers = contact.numbers
        if (numbers != null && !numbers.isEmpty()) {
            for (number in numbers) {
                if ((number.number != null && number.number == e164number
                                || number.fullNumber != null && number.fullNumber == e164number)
                        && !TextUtils.isEmpty(number.email)) {
                    displayEmail = number.email
                }
            }
        }
        conversationJid = e164number ?: ""
        isComplete = true
    }

    fun createSingleChatWithContactNumber(contactNumber: ContactNumber, incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace("+", "") else incomingE164number
        // The email is copied only when the given number matches the normalized e164 number and
        // has a non-empty email.
        if ((contactNumber.number != null && contactNumber.number == e164number
                        || contactNumber.fullNumber != null && contactNumber.fullNumber == e164number)
                && !TextUtils.isEmpty(contactNumber.email)) {
            displayEmail = contactNumber.email
        }
        conversationJid = e164number ?: ""
        isComplete = true
    }

    override fun toString(): String {
        // This reads name and displayNumber, so printing a one-to-one chat can trigger contact
        // cache and profile lookups.
        return "{\n" +
                " conversationJid = " + conversationJid + "\n" +
                " displayName = " + name + "\n" +
                " displayEmail = " + displayEmail + "\n" +
                " displayNumber = " + displayNumber + "\n" +
                " e164number = " + e164number + "\n" +
                " groupId = " + groupId + "\n" +
                " outgoingSMS = " + isOutgoingSMS + "\n" +
                " }"
    }

    fun changeGroupState(state: ZangiGroup.GroupState, isMine: Boolean) {
        // The state is added locally first. The update is sent through transportService only when
        // the change is the user's own (isMine).
        zangiGroup?.addToStateSet(state)
        if (isMine) {
            ZangiEngine.getInstance().transportService.updateGroup(zangiGroup)
        }
    }


    fun getConversationSyncProfile(): Boolean {
        // This defaults to true when the flag's source (the group or the contact number) is
        // missing.
        var syncProfile = true
        if (this.isGroup) {
            zangiGroup?.let {
                syncProfile = it.isSyncProfile
            }
        } else {
            contactNumber?.let {
                syncProfile = it.isSyncProfile
            }
        }
        return syncProfile
    }

    fun removeGroupState(state: ZangiGroup.GroupState, isMine: Boolean) {
        // Unlike changeGroupState, this does nothing at all when no group is set.
        zangiGroup?.let {
            it.removeFromStateSet(state)
            if (isMine) {
                ZangiEngine.getInstance().transportService.updateGroup(it)
            }
        }
    }

    fun removeGroupAvatar() {
        zangiGroup?.removeAvatar()
    }

    fun getAdminState(): AdminState {
        zangiGroup?.let {
            val configuration = it.configuration
            if (configuration != null) {
                // A missing group, configuration or adminState all give ALL_ADMIN.
                return configuration.adminState ?: AdminState.ALL_ADMIN
            }
        }
        return AdminState.ALL_ADMIN
    }

    fun getAddMemberState(): MemberConfigeState {
        zangiGroup?.let {
            val configuration = it.configuration
            if (configuration != null) {
                // When every member is an admin, adding members is reported as ALL_MEMBERS.
                // Otherwise the configured value is used, or ONLY_ADMINS when it is unset.
                if (configuration.adminState == AdminState.ALL_ADMIN) {
                    return MemberConfigeState.ALL_MEMBERS
                } else {
                    return configuration.addMember ?: return MemberConfigeState.ONLY_ADMINS
                }
            }
        }
        return MemberConfigeState.ONLY_ADMINS
    }

    fun getEditNameState(): MemberConfigeState {
        zangiGroup?.let {
            val configuration = it.configuration
            if (configuration != null) {
                // Unlike getAddMemberState, the ALL_ADMIN case reports ONLY_ADMINS here, and so
                // does an unset editName.
                if (configuration.adminState == AdminState.ALL_ADMIN) {
                    return MemberConfigeState.ONLY_ADMINS
                } else {
                    return configuration.editName ?: return MemberConfigeState.ONLY_ADMINS
                }
            }
        }
        return MemberConfigeState.ONLY_ADMINS
    }

    fun getEditPhotoState(): MemberConfigeState {
        zangiGroup?.let {
            val configuration = it.configuration
            if (configuration != null) {
                // Same rule as getEditNameState, applied to editPhoto.
                if (configuration.adminState == AdminState.ALL_ADMIN) {
                    return MemberConfigeState.ONLY_ADMINS
                } else {
                    return configuration.editPhoto ?: return MemberConfigeState.ONLY_ADMINS
                }
            }
        }
        return MemberConfigeState.ONLY_ADMINS
    }

    fun addMember(number: String) {
        val engine = ZangiEngine.getInstance()
        // When no contact has this number, a dummy contact is built: its name is the raw number,
        // and it holds a single ContactNumber with that number.
        var contact = engine.contactService.findContactByNumber(number)
        if (contact == null) {
            contact = ZangiContact()
            contact.isDummy = true
            contact.name = number
            val cn = ContactNumber()
            cn.number = number
            val list = ArrayList<ContactNumber>()
            list.add(cn)
            contact.setNumbers(list)
        }
        addMember(contact)

    }

    fun removeMember(memberNumber: String, iMine: Boolean) {
        zangiGroup?.let {
            // The ChatMember passed here is built from the number with the MEMBER role, and which
            // entry it removes depends on ZangiGroup.removeMember. The update is sent only when
            // iMine is set.
            it.removeMember(ChatMember(memberNumber, MemberRole.MEMBER))
            if (iMine) {
                ZangiEngine.getInstance().transportService.updateGroup(it)
            }
        }
    }

    fun getMemberType(number: String?): MemberRole {
        zangiGroup?.let {
            // With a group, a null number reports OWNER, while an empty member list or no match
            // reports DELETED. Without a group every number reports OWNER.
            if (number == null) {
                return MemberRole.OWNER
            }

            if (it.actualMembers == null || it.actualMembers!!.isEmpty()) {
                return MemberRole.DELETED
            }

            for (member in it.actualMembers!!) {
                if (member.number == number) {
                    return member.memberType
                }
            }
            return MemberRole.DELETED
        }
        return MemberRole.OWNER

    }

    fun getConversationMembersString(additionalText: String, deletedText: String): String {
        // A deleted group returns deletedText unchanged. Otherwise the result is the member count,
        // a space and additionalText, so 5 members and "members" give "5 members".
        var membersText = deletedText
        if (!isDeletedGroup) {
            membersText = StringBuilder()
                    .append(this.zangiGroup?.actualMembers?.size.toString())
                    .append(" ")
                    .append(additionalText)
                    .toString()
        }
        return membersText
    }

    override fun compareTo(other: Conversation): Int {
        // Both lastMessageId values must be non-null or the !! throws. The order is ascending, so
        // older last messages sort first.
        val mine = lastMessageId!!
        val theirs = other.lastMessageId!!
        return if (mine < theirs) -1 else if (mine == theirs) 0 else 1
    }

    constructor() {
        // This loads the deleted-group set, which isKicked uses, for conversations that start
        // empty.
        deletedGroupSet = MainApplication.context.getSharedPreferences("DELETED_GROUP", Context.MODE_PRIVATE)
                .getStringSet("DELETED_GROUP_SET", null)
    }

    constructor(jid: String) {
        // This constructor leaves deletedGroupSet null, so isKicked only goes by the group's own
        // flag.
        conversationJid = jid
    }

    /**
     * The caller supplies the key, which bypasses the suffix rule used by addMember(ZangiContact).
     */
    fun addMember(key: String, member: ZangiContact) {
        members[key] = member
    }


    constructor(cursor: Cursor) {


        // Columns are found by name, so the query must return each of these columns in the row
        // this cursor points at.
        val columnConversationId = cursor.getColumnIndex("c_conversation_id")
        val columnIncompleteText = cursor.getColumnIndex("c_incomplete_text")
        val background = cursor.getColumnIndex("c_background")
        val lastMessageId = cursor.getColumnIndex("c_last_message_id")
        val replyMessageId = cursor.getColumnIndex("c_reply_message_id")
        val editMessageId = cursor.getColumnIndex("c_edit_message_id")
        val lastUpdDate = cursor.getColumnIndex("c_last_update_date")
        val groupId = cursor.getColumnIndex("c_group_id")
        val jid = cursor.getColumnIndex("c_conversation_jid")
        val email = cursor.getColumnIndex("c_conversation_email")
        val pinned = cursor.getColumnIndex("c_conv_pinned")
        val pinnedDate = cursor.getColumnIndex("c_conv_pin_date")
        val isOutgoingSMS = cursor.getColumnIndex("is_outgoing_sms")
        val lastMessage = cursor.getColumnIndex("c_conversation_last_message")
        val isFromServer = cursor.getColumnIndex("TABLE_CONVERSATION_SERVER")
        val unreadMsgCount = cursor.getColumnIndex("c_conversation_unread_messages_count")

        conversationFildId = cursor.getLong(columnConversationId)
        // This goes through the incompleteText setter, so a null column or the text "null" is
        // stored as an empty string.
        this.incompleteText = (cursor.getString(columnIncompleteText))
        backgroundPath = cursor.getString(background)
        this.lastMessageId = cursor.getLong(lastMessageId)
        this.replyMessageId = cursor.getLong(replyMessageId)
        this.editMessageId = cursor.getLong(editMessageId)
        lastUpdateDate = cursor.getLong(lastUpdDate)
        this.groupId = cursor.getLong(groupId)
        this.conversationJid = cursor.getString(jid)
        this.displayEmail = cursor.getString(email)
        this.pinnedDate = cursor.getLong(pinnedDate)
        // Any positive stored value counts as an outgoing SMS.
        this.isOutgoingSMS = cursor.getInt(isOutgoingSMS) > 0

        val messages = cursor.getString(lastMessage)
        // A non-null stored message is passed to the listener's onConversationUpdated with this
        // conversation, which is still partly built at that point: zangiGroup, isPinned,
        // isFromServer and unreadMsgCount are not yet set. A null message stores an empty
        // lastMessage instead.
        if (messages != null) {
            val handler = ZangiEngine.getInstance().transportService.getListener()
            if (handler != null)
                handler.onConversationUpdated(messages, this)
        } else {
            this.lastMessage = ""
        }

        // A positive groupId marks a group row. ZangiGroup then reads its own fields from the same
        // cursor, and only group rows load the deleted-group set.
        if (this.groupId != null && this.groupId!! > 0) {
            this.zangiGroup = ZangiGroup(cursor)
            deletedGroupSet = MainApplication.context.getSharedPreferences("DELETED_GROUP", Context.MODE_PRIVATE)
                    .getStringSet("DELETED_GROUP_SET", null)
        }

        // Any non-zero pinned value counts as pinned, but isFromServer is true only for exactly 1.
        this.isPinned = cursor.getInt(pinned) != 0
        this.isFromServer = cursor.getInt(isFromServer) == 1
        this.unreadMsgCount = cursor.getInt(unreadMsgCount)
    }
}
