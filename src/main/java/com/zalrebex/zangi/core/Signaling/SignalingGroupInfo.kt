/*
 * Payload the factory builds for every listed group action. It carries the room identity, the
 * member permission flags (Ints starting at 0) and the member, admin and owner lists.
 */
package com.zalrebex.zangi.core.Signaling

import java.io.Serializable

class SignalingGroupInfo : SignalingBase(), Serializable {
    var from: String? = null
    var requestId: String? = null
    var title: String? = null
    var roomUid: String? = null
    var desc: String? = null
    var roomName: String? = null
    var memberEditName: Int = 0
    var memberEditAvatar: Int = 0
    var memberAddMember: Int = 0
    var allAdmins: Int = 0
    var avatarSize: String? = null
    var members: ArrayList<String>? = null
    var admins: ArrayList<String>? = null
    var owners: ArrayList<String>? = null
}
