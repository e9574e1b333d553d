/*
 * Models a group chat and converts it between a database row, two incoming group payloads and
 * three outgoing JSON payloads. The member list and the member configuration are loaded lazily
 * from storage on first access, keyed by the row id and the configuration id. Once a load has been
 * attempted, its marker field is set to -1, so the load is not repeated. Group state is an EnumSet
 * of GroupState flags, stored as an int bitmask through encode and decode. createGroupChat builds
 * a new group locally with the current user as owner, and the static toJson methods then turn a
 * group into the payload objects.
 */
package com.zalrebex.zangi.core.model.sms;

import android.database.Cursor;
import android.text.TextUtils;

import com.zalrebex.zangi.core.Signaling.SignalingGroupInfo;
import com.zalrebex.zangi.core.dataaccess.dao.MemberConfigurationDao;
import com.zalrebex.zangi.core.model.contact.ContactNumber;
import com.zalrebex.zangi.core.services.impl.StoragePaths;
import com.zalrebex.zangi.core.utils.Logger;
import com.zalrebex.zangi.core.utils.PhoneUtils;
import com.zalrebex.zangi.core.utils.UserProfileHelper;
import com.zalrebex.zangi.ZangiEngine;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

public class ZangiGroup implements Serializable {

    /**
     * Flags describing a group's pending changes and lifecycle; a group can hold several at once.
     */
    public enum GroupState {

        /**
         * Each constructor value equals the constant's declaration position, so getOrdinal and
         * ordinal() agree and encode's bit positions line up with fromOrdinal.
         */
        SYNCED(0), INFO_NEEDED(1), GROUP_CREATED(2), MEMBER_ADDED(3), MEMBER_REMOVED(4)
        , NAME_CHANGED(5), AVATAR_CHANGED(6), LEAVED(7), AVATAR_CHANGED_FIRST_TIME(8), DELETED(9);

        private final int value;
        private static GroupState[] allValues = values();

        GroupState(int value) {
            this.value = value;
        }

        public int getOrdinal() {
            return value;
        }

        /**
         * Indexes the cached values() array, so any n outside 0..9 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static GroupState fromOrdinal(int n) {
            return allValues[n];
        }
    }

    /**
     * Row id of the stored group, or -1 for a group not read from the database; getAllMembers only
     * queries storage when this is not -1.
     */
    private long filedId = -1;
    private String filedName = "";
    private String filedUid;
    private String filedStatus = "";
    private int filedType;
    /**
     * Raw members column text as read from the cursor; the parsed member list lives in membersAll.
     */
    private String members;
    private String avatar;
    private long avatarSize;
    /**
     * State flags persisted as a bitmask: getFiledState encodes them and the cursor constructor
     * decodes them through setFiledState.
     */
    private EnumSet<GroupState> stateInt = EnumSet.noneOf(GroupState.class);
    private Conversation conversation;

    /**
     * Lazy-load marker for membersAll: 0 means not yet attempted, -1 means getAllMembers has
     * already tried.
     */
    private long allMembersId = 0;
    @JsonIgnore
    private List<ChatMember> membersAll = new ArrayList();

    /**
     * Id of the stored MemberConfiguration; the cursor constructor sets it and getConfiguration
     * turns it into -1 after loading.
     */
    private long configId = 0;
    private MemberConfiguration configuration;

    private ChatMember chatMemberses;
    /**
     * Boxed so a group never given a value reads as false in isSyncProfile.
     */
    private Boolean syncProfile;
    private long recentId = -1;

    private static final String TAG = ZangiGroup.class.getCanonicalName();

    public ZangiGroup() {
    }

    /**
     * Membership test relies on ChatMember.equals over the lazily loaded full list, deleted
     * members included.
     */
    @JsonIgnore
    private boolean containsMember(ChatMember member) {
        if ((member != null) && (getAllMembers().contains(member))) {
            return true;
        } else {
            return false;
        }
    }

    @JsonIgnore
    public boolean containsMember(String s) {
        // Builds a probe member with the MEMBER role, so the result depends on how
        // ChatMember.equals treats the role.
        return s != null && containsMember(new ChatMember(s, MemberRole.MEMBER));
    }

    @JsonIgnore
    public Long getFiledId() {
        return filedId;
    }

    @JsonIgnore
    public void setFiledId(Long filedId) {
        this.filedId = filedId;
    }

    @JsonIgnore
    public String getFiledName() {
        return filedName;
    }

    @JsonIgnore
    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    @JsonIgnore
    public String getFiledUid() {
        return filedUid;
    }

    @JsonIgnore
    public void setFiledUid(String filedUid) {
        this.filedUid = filedUid;
    }

    @JsonIgnore
    public int getFiledType() {
        return filedType;
    }

    @JsonIgnore
    private void setFiledType(int filedType) {
        this.filedType = filedType;
    }

    @JsonIgnore
    public String getFiledStatus() {
        return filedStatus;
    }

    @JsonIgnore
    public void setFiledStatus(String filedStatus) {
        this.filedStatus = filedStatus;
    }

    /**
     * Lazy load: the first call with a configuration id asks MemberConfigurationDao and then sets
     * configId to -1, so a null result is not retried and later calls just return the field.
     */
    public MemberConfiguration getConfiguration() {
        if (configuration == null && configId != -1) {
            synchronized (this) {
                configuration = MemberConfigurationDao.INSTANCE.getById(configId);
                configId = -1;
            }
        }
        return configuration;
    }

    public void setConfiguration(MemberConfiguration configuration) {
        this.configuration = configuration;
    }

    @JsonIgnore
    public String getMembers() {
        return members;
    }

    @JsonIgnore
    public void setMembers(String members) {
        this.members = members;
    }

    @JsonIgnore
    public String getAvatar() {
        return avatar;
    }

    @JsonIgnore
    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    @JsonIgnore
    public long getAvatarSize() {
        return avatarSize;
    }

    @JsonIgnore
    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }

    @JsonIgnore
    public EnumSet<GroupState> getStateSet() {
        return stateInt;
    }

    @JsonIgnore
    public void setStateInt(EnumSet<GroupState> stateInt) {
        this.stateInt = stateInt;
    }

    @JsonIgnore
    private void setFiledState(int fledState) {
        // Turns the stored bitmask back into the state set, replacing any flags held before.
        this.stateInt = this.decode(fledState, GroupState.class);
    }

    @JsonIgnore
    public int getFiledState() {
        return this.encode(stateInt);
    }

    @JsonIgnore
    public Conversation getConversation() {
        return conversation;
    }

    @JsonIgnore
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    @JsonIgnore
    public void setGroupChatMember(ChatMember chatMemberses) {
        this.chatMemberses = chatMemberses;
    }

    /**
     * Creates a new group locally: the uid is "gid" + current millis + "-" + own number. The
     * current user is added as OWNER and every contact is added as ADMIN.
     */
    @JsonIgnore
    public void createGroupChat(List<ContactNumber> numbers, String subject, String desc) {
        String myNumber = PhoneUtils.getIdentityDisplayName((String) null);
        String zipcode = PhoneUtils.getIdentityZipCode(null);

        // Without an identity number no uid is generated and no owner is added, so the members
        // below get whatever filedUid already held.
        if (myNumber != null) {
            filedUid = "gid" + System.currentTimeMillis() + "-" + myNumber;
            ChatMember cm = new ChatMember(myNumber, MemberRole.OWNER);
            cm.setGroupUid(filedUid);
            // The owner is appended directly, while contacts below go through addMember, which
            // skips duplicates.
            getAllMembers().add(cm);
        } else {
            Logger.error(TAG, "!!!!!!!!!!!! IDENTITTY DISPLAY NAME IS NULL");
        }
        this.setFiledName(subject);
        this.setFiledStatus(desc);
        for (ContactNumber number : numbers) {
            // Contacts with an E.164 number use it as is; the others are normalised with the
            // user's zip code, and contacts whose conversion returns null are dropped.
            if (number.getE164Number() != null) {
                ChatMember cm = new ChatMember(number.getE164Number(), MemberRole.ADMIN);
                cm.setGroupUid(filedUid);
                cm.setMemberEmail(number.getEmail());
                cm.setMemberNikeName(number.getName());
                addMember(cm);
            } else {
                String m = PhoneUtils.toNumberWithoutPlus(number.getNumber(), zipcode, false);
                if (m != null) {
                    ChatMember cm = new ChatMember(m, MemberRole.ADMIN);
                    cm.setGroupUid(filedUid);
                    cm.setMemberEmail(number.getEmail());
                    cm.setMemberNikeName(number.getName());
                    addMember(cm);
                }
            }
        }
    }

    public long getRecentId() {
        return recentId;
    }

    public void setRecentId(long id) {
        this.recentId = id;
    }

    @JsonIgnore
    public List<ChatMember> getActualMembers() {
        List<ChatMember> chatMembers = new ArrayList<>();
        for (ChatMember cm : getAllMembers()) {
            if (cm.getMemberType() != MemberRole.DELETED) {
                chatMembers.add(cm);
            }
        }
        return chatMembers;
    }

    @JsonIgnore
    public List<ChatMember> getAllMembers() {
        // members are loaded lazily from storage once
        if (allMembersId != -1 && (membersAll == null || membersAll.size() == 0)) {
            synchronized (this) {
                if (filedId != -1) {
                    membersAll = ZangiEngine.getInstance().getTransportService().getGroupMembersById(filedId);
                }
                allMembersId = -1;
            }
        }
        return membersAll;
    }

    @JsonIgnore
    public void setActualMembers(List<ChatMember> allMembers) {
        membersAll = allMembers;
    }

    @JsonIgnore
    public void setAllMembers(List<ChatMember> allMembers) {
        membersAll = allMembers;
    }

    @JsonIgnore
    public void addMember(ChatMember member) {
        // Duplicate check uses ChatMember.equals, the same test as containsMember.
        if (!getAllMembers().contains(member)) {
            getAllMembers().add(member);
        }
    }

    @JsonIgnore
    public void removeMember(ChatMember member) {
        // Removes every entry equal to the member through the iterator, which avoids
        // ConcurrentModificationException during the loop.
        ListIterator<ChatMember> iter = getAllMembers().listIterator();
        while (iter.hasNext()) {
            ChatMember mmClick = iter.next();
            if (mmClick.equals(member)) {
                iter.remove();
            }
        }
    }

    @JsonIgnore
    public void addToStateSet(GroupState state) {
        synchronized (this) {
            stateInt.add(state);
        }
    }

    @JsonIgnore
    public void removeFromStateSet(GroupState state) {
        synchronized (this) {
            stateInt.remove(state);
        }
    }

    @JsonIgnore
    public synchronized boolean isStateExist(GroupState state) {
        for (GroupState s : getStateSet()) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    public Boolean isCreated() {
        return !isStateExist(GroupState.GROUP_CREATED);
    }

    public Boolean isActive() {
        return !isDeleted() && !isKicked();
    }

    @JsonIgnore
    public Boolean isKicked() {
        // Leaving and deletion both count as kicked, so isActive is true only when neither LEAVED
        // nor DELETED is set.
        if (isStateExist(GroupState.LEAVED) || isStateExist(GroupState.DELETED)) {
            return true;
        }
        return false;
    }

    @JsonIgnore
    public Boolean isDeleted() {
        if (isStateExist(GroupState.DELETED)) {
            return true;
        }
        return false;
    }

    @JsonIgnore
    public String getAvatarDir() {
        // Despite the name, returns the avatar file path: group chat directory + uid +
        // "/avatar.png".
        return (new StringBuilder()).append(StoragePaths.INSTANCE.getGroupChatDir()).append(filedUid).append("/avatar.png").toString();
    }

    @JsonIgnore
    public Boolean isAvatarExist() {
        File f = new File(getAvatarDir());
        if (f.exists()) {
            return true;
        } else {
            return false;
        }
    }

    @JsonIgnore
    public void removeAvatar() {

        File f = new File(getAvatarDir());
        if (f.exists()) {
            // The result of delete is ignored, so a failed delete leaves the file in place
            // silently.
            f.delete();
        }
    }

    @JsonIgnore
    public void addChangeGroupAvatarState() {
        // While the group still carries GROUP_CREATED, or the first-time flag is already set, the
        // change is recorded as AVATAR_CHANGED_FIRST_TIME; otherwise it is recorded as
        // AVATAR_CHANGED.
        if (isStateExist(GroupState.GROUP_CREATED) || isStateExist(GroupState.AVATAR_CHANGED_FIRST_TIME)) {
            this.addToStateSet(ZangiGroup.GroupState.AVATAR_CHANGED_FIRST_TIME);
        } else {
            this.addToStateSet(ZangiGroup.GroupState.AVATAR_CHANGED);
        }
    }

    @JsonIgnore
    public void removeChangeGroupAvatarState() {
        // Clears both avatar flags so neither variant stays pending.
        this.removeFromStateSet(ZangiGroup.GroupState.AVATAR_CHANGED_FIRST_TIME);
        this.removeFromStateSet(ZangiGroup.GroupState.AVATAR_CHANGED);
    }

    /**
     * Sets one bit per constant at its ordinal, e.g. {INFO_NEEDED, LEAVED} gives ordinals 1 and 7,
     * so 2 + 128 = 130; an empty set gives 0.
     */
    @JsonIgnore
    public static <E extends Enum<E>> int encode(EnumSet<E> set) {
        int res = 0;
        for (E e : set) {
            res |= 1 << e.ordinal();
        }
        return res;
    }

    @JsonIgnore
    private static <E extends Enum<E>> EnumSet<E> decode(int mask, Class<E> clazz) {
        try {
            E[] constants = (E[])clazz.getMethod("values").invoke(null);
            EnumSet<E> decoded = EnumSet.noneOf(clazz);
            while (mask != 0) {
                int numTrailingZeros = Integer.numberOfTrailingZeros(mask);
                mask ^= Integer.lowestOneBit(mask);
                decoded.add(constants[numTrailingZeros]);
            }
            return decoded;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) e.getCause();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    @JsonIgnore
    public ChatMember getMe() {
        if (getActualMembers() == null) {
            return null;
        }
        for (ChatMember cm : getActualMembers()) {
            if (cm.getNumber().equals(UserProfileHelper.INSTANCE.getUsername())) {
                return cm;
            }
        }
        return null;
    }


    @JsonIgnore
    public static GroupInfoJson toGroupInfoJsonObj(ZangiGroup g) {
        GroupInfoJson json = new GroupInfoJson();
        json.setTitle(g.getFiledName() == null ? "Group" : g.getFiledName());
        json.setDescription(g.getFiledStatus() == null ? "" : g.getFiledStatus());
        json.setType(g.getFiledType());
        json.setRoomUid(g.getFiledUid());
        json.setAvatarSize(g.getAvatarSize());
        json.setEmail(UserProfileHelper.INSTANCE.getNickName());

        for (ChatMember m : g.getAllMembers()) {
            json.getMembers().add(getMemberKey(PhoneUtils.stripDomainSuffix(m.getMemberJid())));
            json.getOwners().add(getMemberKey(PhoneUtils.stripDomainSuffix(m.getMemberJid())));
        }
        return json;
    }

    @JsonIgnore
    private static String getMemberKey(String number) {
        ContactNumber cn = ZangiEngine.getInstance().getTransportService().getContactNumber("+" + number);
        if (cn != null) {
            if (!TextUtils.isEmpty(cn.getEmail())) {
                return (number + "|" + cn.getEmail());
            }
        } else {
            String myid = ZangiEngine.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "");
            String myMail = UserProfileHelper.INSTANCE.getNickName();
            if (myid.equals(number) && !TextUtils.isEmpty(myMail)) {
                return (number + "|" + myMail);
            }
        }
        return number;
    }

    @JsonIgnore
    public static ZangiGroupChatJson toJsonObj(ZangiGroup g) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setTitle(g.getFiledName() == null ? "Group" : g.getFiledName());
        json.setDescription(g.getFiledStatus() == null ? "" : g.getFiledStatus());
        json.setType(g.getFiledType());
        json.setRoomUid(g.getFiledUid());
        json.setAvatarSize(g.getAvatarSize());
        json.setEmail(UserProfileHelper.INSTANCE.getNickName());
        json.setRole(MemberRole.ADMIN.ordinal());

        for (ChatMember m : g.getAllMembers()) {
            if (m.getMemberType() == MemberRole.OWNER) {
                json.getOwners().add(PhoneUtils.stripDomainSuffix(m.getMemberJid()));
            } else {
                json.getMembers().add(PhoneUtils.stripDomainSuffix(m.getMemberJid()));
            }
        }
        return json;
    }

    @JsonIgnore
    public static SendCreateGroupJson toJsonObjForCreateGroup(ZangiGroup g) {
        SendCreateGroupJson json = new SendCreateGroupJson();
        json.setTitle(g.getFiledName() == null ? "Group" : g.getFiledName());
        json.setDescription(g.getFiledStatus() == null ? "" : g.getFiledStatus());
        json.setType(g.getFiledType());
        json.setRoomUid(g.getFiledUid());
        json.setAvatarSize(g.getAvatarSize());
        json.setEmail(UserProfileHelper.INSTANCE.getNickName());

        for (ChatMember m : g.getAllMembers()) {

            if (m.getMemberType() == MemberRole.ADMIN) {

                json.getAdmins().add(PhoneUtils.stripDomainSuffix(m.getMemberJid()));

            } else if (m.getMemberType() == MemberRole.MEMBER) {

                json.getMembers().add(PhoneUtils.stripDomainSuffix(m.getMemberJid()));
            }
        }
        return json;
    }

    /**
     * First non-deleted member whose role is OWNER, or null when there is none.
     */
    ChatMember getOwner() {
        if (getActualMembers() == null) {
            return null;
        }
        for (ChatMember cm : getActualMembers()) {
            if (cm.getMemberType().equals(MemberRole.OWNER)) {
                return cm;
            }
        }
        return null;
    }

    public String getName() {
        // Null or empty names display as "Group", the same fallback the JSON builders use.
        if (filedName == null || filedName.equals("")) {
            return "Group";
        }
        return filedName;
    }

    @JsonIgnore
    public MemberRole getDefaultMemberRole() {
        // Loads the configuration if it hasn't been loaded yet. Without one the role falls back
        // to MEMBER.
        MemberConfiguration configuration = getConfiguration();

        if (configuration == null) {
            return MemberRole.MEMBER;
        } else if (configuration.getAdminState() == AdminState.ALL_ADMIN) {
            return MemberRole.ADMIN;
        }
        return MemberRole.MEMBER;
    }

    public boolean isSyncProfile() {
        return syncProfile == null ? false : syncProfile.booleanValue();
    }

    public void setSyncProfile(boolean syncProfile) {
        this.syncProfile = syncProfile;
    }

    /**
     * Members, admins and owners are appended in that order without duplicate checks, so a number
     * listed twice yields two entries; empty strings are skipped and a null json leaves an empty
     * group.
     */
    public ZangiGroup(ZangiGroupChatJson json) {
        if (json != null) {
            filedUid = json.getRoomUid();
            filedName = json.getTitle();
            filedStatus = json.getDescription();
            avatarSize = json.getAvatarSize();

            for (String number : json.getMembers()) {
                if (number.length() > 0) {
                    getAllMembers().add(new ChatMember(number, MemberRole.MEMBER));
                }
            }

            for (String number : json.getAdmins()) {
                if (number.length() > 0) {
                    getAllMembers().add(new ChatMember(number, MemberRole.ADMIN));
                }
            }

            for (String number : json.getOwners()) {
                if (number.length() > 0) {
                    getAllMembers().add(new ChatMember(number, MemberRole.OWNER));
                }
            }
        }
    }

    public ZangiGroup(SignalingGroupInfo json) {
        if (json != null) {
            filedUid = json.getRoomUid();
            filedName = json.getTitle();
            filedStatus = json.getDesc();
            // avatarSize arrives as text here: null or empty leaves 0, and a non-numeric value
            // makes Long.valueOf throw NumberFormatException.
            if (json.getAvatarSize() != null && !json.getAvatarSize().equals("")) {
                avatarSize = Long.valueOf(json.getAvatarSize());
            }

            for (String number : json.getMembers()) {
                if (number.length() > 0) {
                    getAllMembers().add(new ChatMember(number, MemberRole.MEMBER));
                }
            }

            for (String number : json.getAdmins()) {
                if (number.length() > 0) {
                    getAllMembers().add(new ChatMember(number, MemberRole.ADMIN));
                }
            }

            for (String number : json.getOwners()) {
                if (number.length() > 0) {
                    getAllMembers().add(new ChatMember(number, MemberRole.OWNER));
                }
            }
        }
    }

    /**
     * Reads one group row by column name; only ids are kept for members and configuration, which
     * getAllMembers and getConfiguration then load lazily.
     */
    public ZangiGroup(Cursor cursor) {

        int Id = cursor.getColumnIndex("g_group_id");
        int Name = cursor.getColumnIndex("g_name");
        int Uid = cursor.getColumnIndex("g_uid");
        int State = cursor.getColumnIndex("g_state");
        int Status = cursor.getColumnIndex("g_status");
        int Members = cursor.getColumnIndex("g_members");
        int Avatar = cursor.getColumnIndex("g_avatar");
        int Type = cursor.getColumnIndex("g_type");
        int ConfId = cursor.getColumnIndex("g_configuration_id");
        int syncPr = cursor.getColumnIndex("g_syncProfile");
        int rId = cursor.getColumnIndex("g_recent_id");

        this.setFiledId(cursor.getLong(Id));
        this.setFiledName(cursor.getString(Name));
        this.setFiledUid(cursor.getString(Uid));
        this.setFiledState(cursor.getInt(State));
        this.setFiledStatus(cursor.getString(Status));
        this.setMembers(cursor.getString(Members));
        this.setAvatar(cursor.getString(Avatar));
        this.setFiledType(cursor.getInt(Type));
        // The flag is stored as an int, and only 1 counts as true.
        this.setSyncProfile(cursor.getInt(syncPr) == 1);
        this.setRecentId(cursor.getInt(rId));
        // Set directly because there is no setter; getConfiguration reads it on first use.
        this.configId = cursor.getLong(ConfId);
    }
}
