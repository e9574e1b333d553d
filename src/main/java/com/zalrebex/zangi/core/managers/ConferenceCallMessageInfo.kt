/*
 * Gson model for conference-call message data: call and room ids, initiator, video flags, member
 * stream ids, joined members and per-member status and mute maps. Every field is @Expose and
 * nullable. Fields without @SerializedName (isValid, isCallExist, memberStatusMap,
 * participantMuteMap) use their field names as JSON keys.
 */
package com.zalrebex.zangi.core.managers

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ConferenceCallMessageInfo {
    @Expose
    @SerializedName("callId")
    var callId: String? = null

    @Expose
    @SerializedName("roomName")
    var roomName: String? = null

    @Expose
    @SerializedName("initiator")
    var initiator: String? = null

    @Expose
    @SerializedName("vStreamId")
    var vStreamId: Int? = null

    @Expose
    @SerializedName("videoOn")
    var videoOn: Int? = null

    /**
     * This flag and isCallExist are Int values rather than Boolean, so the JSON carries numbers
     * for them.
     */
    @Expose
    var isValid: Int? = null

    @Expose
    var isCallExist: Int? = null

    @Expose
    @SerializedName("membersIds")
    var membersIds: List<MemberStreamId>? = null

    @Expose
    @SerializedName("joinedMemberList")
    var joinedMemberList: java.util.ArrayList<String>? = null

    @Expose
    var memberStatusMap: HashMap<String, String>? = null

    @Expose
    var participantMuteMap: HashMap<String, String>? = null
}
