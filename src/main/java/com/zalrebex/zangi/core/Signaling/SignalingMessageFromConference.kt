/*
 * Gson-annotated payload the factory builds from pureData for group-call events. It holds the room
 * and call identifiers, the initiator, video state, joined members and per-participant mute
 * entries.
 */
package com.zalrebex.zangi.core.Signaling

import com.zalrebex.zangi.core.managers.MemberStreamId
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

class SignalingMessageFromConference : SignalingBase(), Serializable {

    @SerializedName("roomName")
    @Expose
    var roomName: String? = null
    @SerializedName("roomUid")
    @Expose
    var roomUid: String? = null
    @SerializedName("initiator")
    @Expose
    var initiator: String? = null
    @SerializedName("callId")
    @Expose
    var callId: String? = null
    @SerializedName("time")
    @Expose
    var time: String? = null

    @SerializedName("vStreamId")
    @Expose
    var vStreamId: Int? = null

    @SerializedName("videoOn")
    @Expose
    var videoOn: Int? = null

    @SerializedName("joinedMemberList")
    @Expose
    var joinedMemberList: ArrayList<String>? = null

    @SerializedName("membersIds")
    @Expose
    var membersIds: List<MemberStreamId>? = null

    @Expose
    var isValid: Int? = null

    @Expose
    var participantMuteMap: ArrayList<ConferenceMut>? = null

    @Expose
    var isCallExist: Int? = null
}
