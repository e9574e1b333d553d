/*
 * Carries one contact's number, nickname, avatar url and hash, plus a time value.
 */
package com.zalrebex.zangi.core.model.http

class AvatarUpdateModel {
    var number: String? = ""
    var nickname: String? = ""
    var url: String? = ""
    var avatarHash: String? = ""
    var time: Long? = 0

}
