/*
 * Data object for a group chat payload, turned into JSON text by Jackson through its getters and
 * setters. ZangiGroup fills it in toJsonObj and reads it back in one of its constructors. The
 * member, admin and owner lists start out as empty lists so callers can add to them without a
 * setter.
 */
package com.zalrebex.zangi.core.model.sms;

import com.zalrebex.zangi.core.utils.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ZangiGroupChatJson implements Serializable {

    private String roomUid;
    private String title;
    private String description;
    private int type;
    /**
     * Lists hold member numbers; the setters swap the whole list, so a null set here reaches
     * callers that add to it.
     */
    private List<String> members = new ArrayList<String>();
    private List<String> admins = new ArrayList<String>();
    private List<String> owners = new ArrayList<String>();
    private long avatarSize;
    private String email;
    private String requestId;
    /**
     * ZangiGroup.toJsonObj fills this with the ordinal of MemberRole.ADMIN.
     */
    private int role;

    private int memberAddMember;
    private int memberEditName;
    private int memberEditAvatar;
    private int allAdmins;

    private static final String TAG = ZangiGroupChatJson.class.getCanonicalName();

    /**
     * Creates a new ObjectMapper on each call. When serialization fails, Jackson's
     * JsonProcessingException is an IOException, so it is logged and null is returned instead of
     * the text.
     */
    @JsonIgnore
    public static String toJsonString(ZangiGroupChatJson json) {
        String jsonName = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            jsonName = mapper.writeValueAsString(json);
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage(), e);
        }
        return jsonName;
    }

    public String getRoomUid() {
        return roomUid;
    }

    public void setRoomUid(String roomUid) {
        this.roomUid = roomUid;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public List<String> getAdmins() {
        return admins;
    }

    public void setAdmins(List<String> admins) {
        this.admins = admins;
    }

    public List<String> getOwners() {
        return owners;
    }

    public void setOwners(List<String> owners) {
        this.owners = owners;
    }

    public long getAvatarSize() {
        return avatarSize;
    }

    public void setAvatarSize(long avatarSize) {
        this.avatarSize = avatarSize;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int role) {
        this.role = role;
    }

    public int getMemberAddMember() {
        return memberAddMember;
    }

    public void setMemberAddMember(int memberAddMember) {
        this.memberAddMember = memberAddMember;
    }

    public int getMemberEditName() {
        return memberEditName;
    }

    public void setMemberEditName(int memberEditName) {
        this.memberEditName = memberEditName;
    }

    public int getMemberEditAvatar() {
        return memberEditAvatar;
    }

    public void setMemberEditAvatar(int memberEditAvatar) {
        this.memberEditAvatar = memberEditAvatar;
    }

    public int getAllAdmins() {
        return allAdmins;
    }

    public void setAllAdmins(int allAdmins) {
        this.allAdmins = allAdmins;
    }
}
