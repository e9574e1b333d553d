/*
 * Reads and writes per-group member permission settings in the t_member_configuration table,
 * always through the core database for MainApplication.context. Lookups by row id or by group id
 * map rows to MemberConfiguration. insert and update store each permission as the ordinal of its
 * enum, and fall back to fixed defaults when a field is null.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.AdminState
import com.zalrebex.zangi.core.model.sms.MemberConfigeState
import com.zalrebex.zangi.core.model.sms.MemberConfiguration
import com.zalrebex.zangi.core.utils.Logger

object MemberConfigurationDao {

    private val tag = MemberConfigurationDao::class.java.canonicalName

    /**
     * Both lookups select these columns. t_m_c_member_id is read back, but neither insert nor
     * update writes it.
     */
    private val columns = arrayOf("t_m_c_id", "t_m_c_add_member", "t_m_c_admin_state", "t_m_c_edit_name", "t_m_c_edit_photo", "t_m_c_group_id", "t_m_c_member_id")

    fun getById(id: Long): MemberConfiguration? {

        // An id of 0 is treated as no record and returns null without running a query.
        if (id == 0.toLong()) {
            return null
        }

        var result: MemberConfiguration? = null
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(MainApplication.context) ?: return null
            val where = "t_m_c_id='" + id + "'"

            cursor = db.query("t_member_configuration", columns!!, where, null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                // The loop overwrites result on each row, so when several rows match, the last one
                // the cursor reaches is returned.
                do {
                    result = fromCursor(cursor)
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        } finally {
            cursor?.close()
        }

        return result
    }

    /**
     * Follows the same flow as getById, keyed by the group id passed as a bound argument. A null
     * input returns null.
     */
    fun getByGroupId(jid: String?): MemberConfiguration? {

        if (jid == null) {
            return null
        }

        var result: MemberConfiguration? = null
        var cursor: Cursor? = null
        try {
            val db = DatabaseManager.getReadableCoreDb(MainApplication.context) ?: return null
            val where = "t_m_c_group_id=?"

            cursor = db.query("t_member_configuration", columns!!, where, arrayOf(jid), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result = fromCursor(cursor)
                } while (cursor.moveToNext())
            }
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        } finally {
            cursor?.close()
        }

        return result
    }

    private fun fromCursor(cursor: Cursor): MemberConfiguration {
        return MemberConfiguration(cursor)
    }

    /**
     * Synchronized on this object, as is update. The group id comes from the jid argument, not
     * from obj, and the new row id (-1 if SQLite rejects the insert) is stored in obj.id.
     */
    @Synchronized
    fun insert(obj: MemberConfiguration?, jid: String) {

        if (obj == null) {
            return
        }

        try {
            var db = DatabaseManager.getWritableCoreDb(MainApplication.context)

            var cv = ContentValues()
            // Ordinals are persisted, so reordering the constants of MemberConfigeState or
            // AdminState changes how existing rows read. A null add-member setting defaults to
            // ALL_MEMBERS and a null admin state to ALL_ADMIN.
            cv.put("t_m_c_add_member", if (obj.addMember != null) obj.addMember!!.ordinal else MemberConfigeState.ALL_MEMBERS.ordinal)
            cv.put("t_m_c_admin_state", if (obj.adminState != null) obj.adminState!!.ordinal else AdminState.ALL_ADMIN.ordinal)
            // Name and photo editing default to ONLY_ADMINS when unset.
            cv.put("t_m_c_edit_name", if (obj.editName != null) obj.editName!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)
            cv.put("t_m_c_edit_photo", if (obj.editPhoto != null) obj.editPhoto!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)
            cv.put("t_m_c_group_id", jid)

            val id = db.insert("t_member_configuration", null, cv)
            obj.id = id
            Logger.info("DB_INSERT_ID", "MEMBER_CONFIGURATION_INSERT_ID" + id)

        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }
    }

    @Synchronized
    fun update(obj: MemberConfiguration?) {

        if (obj == null) {
            return
        }

        try {
            var db = DatabaseManager.getWritableCoreDb(MainApplication.context)
            var cv = ContentValues()
            cv.put("t_m_c_add_member", if (obj.addMember != null) obj.addMember!!.ordinal else MemberConfigeState.ALL_MEMBERS.ordinal)
            cv.put("t_m_c_admin_state", if (obj.adminState != null) obj.adminState!!.ordinal else AdminState.ALL_ADMIN.ordinal)
            cv.put("t_m_c_edit_name", if (obj.editName != null) obj.editName!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)
            cv.put("t_m_c_edit_photo", if (obj.editPhoto != null) obj.editPhoto!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)

            // Rows are matched by comparing obj.conversationId with the group id column. The group
            // id itself is not rewritten, and the count of changed rows is discarded.
            db.update("t_member_configuration", cv, "t_m_c_group_id" + "=?", arrayOf(obj.conversationId.toString()))
        } catch (ex: Exception) {
            Logger.error(tag, ex.message)
        }

    }
}
