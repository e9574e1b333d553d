/*
 * Friend request states with integer codes; NONE has -1, meaning no request.
 */
package com.zalrebex.zangi.core.enums

enum class FriendRequestType constructor(val code: Int) {
    SENDREQUEST(0),
    RECIVEDREQUEST(1),
    REQUESTACCEPT(2),
    REQUESTDECLINE(3),
    REQUESTIGNORE(4),
    SENDCANCEL(5),
    FRIEND_DELETE(6),
    NONE(-1),
}
