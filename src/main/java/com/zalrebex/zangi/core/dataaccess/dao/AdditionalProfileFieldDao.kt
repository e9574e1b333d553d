/*
 * Maps AdditionalProfileField objects to and from rows of the tb_additional_profile_field table in
 * the core database obtained through DatabaseManager. insert and update both build their column
 * values with valueFromClass, and insert writes the row id the database returns back into the
 * object. getById reads the first matching row and converts it with fromCursor. Exceptions are
 * logged and swallowed, so insert and update return the object they were given whether or not the
 * write took effect.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.zalrebex.zangi.core.model.contact.AdditionalProfileField
import com.zalrebex.zangi.core.utils.Logger

class AdditionalProfileFieldDao( private val context: Context) {
    private val tag = AdditionalProfileFieldDao::class.java.simpleName
    /**
     * Projection for getById. fromCursor looks columns up by name, so their order here does not
     * matter.
     */
    private val columns = arrayOf("tb_additional_profile_field_id", "tb_additional_profile_field_type", "tb_additional_profile_field_other")

    @Synchronized
    private fun valueFromClass(additionalProfileField: AdditionalProfileField): ContentValues {
        val contentValues = ContentValues()
        contentValues.put("tb_additional_profile_field_type", additionalProfileField.type)
        contentValues.put("tb_additional_profile_field_other", additionalProfileField.other)
        return contentValues
    }

    /**
     * The cursor must already be on a row and must include all three columns. A missing column
     * gives index -1, and the getter then throws.
     */
    fun fromCursor(cursor: Cursor): AdditionalProfileField {
        val additionalProfileField = AdditionalProfileField()
        val idIndex = cursor.getColumnIndex("tb_additional_profile_field_id")
        val typeIndex = cursor.getColumnIndex("tb_additional_profile_field_type")
        val otherIndex = cursor.getColumnIndex("tb_additional_profile_field_other")

        additionalProfileField.id = cursor.getLong(idIndex)
        additionalProfileField.type = cursor.getInt(typeIndex)
        additionalProfileField.other = cursor.getString(otherIndex)

        return additionalProfileField
    }

    fun update(additionalProfileField: AdditionalProfileField): AdditionalProfileField {
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val values = valueFromClass(additionalProfileField)
            // The row is matched on the id, written as quoted text in the where clause. The count
            // of affected rows is ignored, so a missing row goes unnoticed.
            db?.update("tb_additional_profile_field", values, "tb_additional_profile_field_id" + "='" + additionalProfileField.id + "'", null)
        } catch (e: Exception) {
            Logger.error(tag, e.message)
        }

        return additionalProfileField
    }

    @Synchronized
    fun insert(additionalProfileField: AdditionalProfileField): AdditionalProfileField {
        try {
            val db = DatabaseManager.getWritableCoreDb(context)
            val contentValues = valueFromClass(additionalProfileField)
            // If the database is null, !! throws and the catch below logs it, leaving the object's
            // id unchanged. On a failed insert the returned id is -1, and that is stored.
            val id = db?.insert("tb_additional_profile_field", null, contentValues)!!
            additionalProfileField.id = id
        } catch (e: Exception) {
            Logger.error(tag, "additionalProfileField insert " + e.message)

        }

        return additionalProfileField
    }

    fun getById(id: String?): AdditionalProfileField? {
        val db = DatabaseManager.getReadableCoreDb(context)
        var additionalProfileField: AdditionalProfileField? = null
        var cursor: Cursor? = null
        try {
            val SELECTION = "(tb_additional_profile_field_id = ?)"
            cursor = db.query("tb_additional_profile_field", columns, SELECTION, arrayOf(id.toString()), null, null, null)
            if (cursor.moveToFirst()) {
                additionalProfileField = fromCursor(cursor)
            }

        } catch (e: Exception) {
            // On error null is returned, which callers cannot tell apart from "no row".
            Logger.info(tag, "ERROR -> " + e.message)
        } finally {
            if (cursor != null) {
                cursor.close()
            }

        }
        return additionalProfileField
    }
}
