/*
 * Holds one member's group permissions: the admin state, and who may edit the photo, edit the name
 * or add members, for a member id and a conversation id. It is either built empty with defaults or
 * read from a database cursor row. It is Serializable so it can be passed as a whole.
 */
package com.zalrebex.zangi.core.model.sms

import android.database.Cursor
import java.io.Serializable

class MemberConfiguration : Serializable {
    var id: Long = 0

    var memberId: String? = null
    var conversationId: String? = null
    var adminState: AdminState? = AdminState.ALL_ADMIN
    var editPhoto: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var editName: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var addMember: MemberConfigeState? = MemberConfigeState.ALL_MEMBERS

    /**
     * Each column is looked up by name and read only when getColumnIndex finds it, since it
     * returns -1 when the column is absent. A cursor carrying only some of these columns leaves
     * the other fields at their defaults; for example, a row with just t_m_c_id and
     * t_m_c_edit_name sets only id and editName.
     */
    constructor(cursor: Cursor) : this() {
        val id = cursor.getColumnIndex("t_m_c_id")
        val n_t_add_member = cursor.getColumnIndex("t_m_c_add_member")
        val n_t_admin_state = cursor.getColumnIndex("t_m_c_admin_state")
        val n_t_edit_name = cursor.getColumnIndex("t_m_c_edit_name")
        val n_t_edit_photo = cursor.getColumnIndex("t_m_c_edit_photo")
        val n_t_member_id = cursor.getColumnIndex("t_m_c_member_id")
        val n_t_group_id = cursor.getColumnIndex("t_m_c_group_id")

        if (id > -1) {
            this.id = cursor.getLong(id)
        }
        if (n_t_admin_state > -1) {
            this.adminState = AdminState.valueOf(cursor.getInt(n_t_admin_state))
        }

        if (n_t_add_member > -1) {
            this.addMember = MemberConfigeState.valueOf(cursor.getInt(n_t_add_member))
        }

        if (n_t_edit_name > -1) {
            this.editName = MemberConfigeState.valueOf(cursor.getInt(n_t_edit_name))
        }
        if (n_t_edit_photo > -1) {
            this.editPhoto = MemberConfigeState.valueOf(cursor.getInt(n_t_edit_photo))
        }
        if (n_t_member_id > -1) {
            this.memberId = cursor.getString(n_t_member_id)
        }
        if (n_t_group_id > -1) {
            this.conversationId = cursor.getString(n_t_group_id)
        }
    }

    constructor() {}
}
