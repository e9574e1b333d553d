/*
 * One room command request with its JSON payload; createTime holds the construction time in
 * seconds.
 */
package com.zalrebex.zangi.core.managers

data class RoomManagerRequest(var id: Long = 0, var type: GroupCommand = GroupCommand.changeRoleAll, var json: String, var number: String? = null, var isDleteHistory: Boolean = false) {
    var createTime = System.currentTimeMillis() / 1000
}
