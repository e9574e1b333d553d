/*
 * Stores PendingMessage records in the Pending table of the core database and reads them back, all
 * through companion functions. Reads query with the getColumns projection and build one
 * PendingMessage per row. Writes either upsert, update an existing row or delete by message id.
 * Each call gets a handle from DatabaseManager using the context captured when the companion
 * loads; with no handle, reads give an empty list or null and writes do nothing.
 */
package com.zalrebex.zangi.core.pending2

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.dataaccess.dao.DatabaseManager
import com.zalrebex.zangi.core.pending.PendingMessage
import com.zalrebex.zangi.core.utils.Logger

class PendingMessageStore {
    companion object {
        /**
         * Read once, when the companion is first used, so MainApplication must already hold its
         * context by then.
         */
        private var context: Context = MainApplication.getMainContext()
        /**
         * javaClass here is the companion object's class, so the tag names the Companion.
         */
        private val TAG: String = javaClass.canonicalName

        /**
         * Every load uses this projection, so a column added to the table must also be listed here
         * and written in upsert and update.
         */
        fun getColumns(): Array<String> {
            return arrayOf(
                    "pending_id",
                    "pending_time",
                    "pending_message",
                    "pending_is_block_batch",
                    "pending_is_internal",
                    "pending_type",
                    "pending_parent_id",
                    "pending_message_type",
                    "pending_message_id"
            )
        }

        /**
         * Records with a null messageId are logged and skipped; every other one is upserted on its
         * own, with one lookup and one write per record.
         */
        fun saveAll(pendings: ArrayList<PendingMessage>) {
            for (p in pendings) {

                if (p.messageId == null) {
                    Logger.error(TAG, "MQ -> Critical Error -> messageId is NULL")
                } else {
                    upsert(p)
                }
            }
        }

        /**
         * Returns every row in the order the database yields, since no ORDER BY is given; an empty
         * table or a missing database gives an empty list.
         */
        fun loadAll(): ArrayList<PendingMessage> {
            val result = ArrayList<PendingMessage>()
            var cursor: Cursor? = null

            val db = DatabaseManager.getReadableCoreDb(context)
            if (db != null) {
                val columns = getColumns()
                cursor = db.query("Pending", columns, null, null, null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val pending = PendingMessage(cursor)
                        result.add(pending)
                    } while (cursor.moveToNext())
                }
            }
            cursor?.close()

            return result
        }

        /**
         * A null id returns an empty list without a query; otherwise the id is bound as a
         * parameter and every row sharing it is returned.
         */
        fun loadByMessageId(messageId: String?): ArrayList<PendingMessage> {
            val result = ArrayList<PendingMessage>()
            if (messageId == null) {
                return result
            }

            var cursor: Cursor? = null
            val db = DatabaseManager.getReadableCoreDb(context)
            if (db != null) {
                val columns = getColumns()
                val whereCaluse = "pending_message_id=?"
                cursor = db.query("Pending", columns, whereCaluse, arrayOf(messageId), null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val pending = PendingMessage(cursor)
                        result.add(pending)
                    } while (cursor.moveToNext())
                }
            }

            cursor?.close()
            return result
        }

        /**
         * -1 counts as no parent and returns an empty list without querying.
         */
        fun loadByParentId(parentId: Int): ArrayList<PendingMessage> {
            val result = ArrayList<PendingMessage>()
            if (parentId == -1) {
                return result
            }

            var cursor: Cursor? = null
            val db = DatabaseManager.getReadableCoreDb(context)
            if (db != null) {
                val columns = getColumns()
                val whereCaluse = """pending_parent_id='$parentId'"""
                cursor = db.query("Pending", columns, whereCaluse, null, null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val pending = PendingMessage(cursor)
                        result.add(pending)
                    } while (cursor.moveToNext())
                }
            }

            cursor?.close()
            return result
        }

        /**
         * The loop walks all matching rows and keeps only the last, so with no ORDER BY the result
         * is whichever row the database yields last; null when none match.
         */
        fun loadNextPending(): PendingMessage? {
            var result: PendingMessage? = null

            var cursor: Cursor? = null
            val db = DatabaseManager.getReadableCoreDb(context)
            if (db != null) {
                val columns = getColumns()
                // pending_type holds the type's ordinal, so 1 selects its second constant, and
                // block-batch rows are left out.
                val whereCaluse = "pending_type= 1" + " AND " + "pending_is_block_batch=0"
                cursor = db.query("Pending", columns, whereCaluse, null, null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val pending = PendingMessage(cursor)
                        result = pending
                    } while (cursor.moveToNext())
                }
            }

            cursor?.close()
            return result
        }

        /**
         * Selects by pending_id, then writes through the writable handle: no matching row means an
         * insert, otherwise rows with that pending_id are updated. pending_id is never put in the
         * values, so an insert leaves it to the table and an update keeps it. Write errors are
         * logged, not thrown, and the cursor is closed either way.
         */
        fun upsert(pending: PendingMessage) {
            val db = DatabaseManager.getReadableCoreDb(context)
            if (db != null) {
                val cursor: Cursor? = db.rawQuery(
                        """Select * from Pending WHERE pending_id='${pending.pendingId}';""",
                        null)
                if (cursor != null) {
                    try {
                        val dbw = DatabaseManager.getWritableCoreDb(context)
                        val values = ContentValues()
                        values.put("pending_time", pending.time)
                        values.put("pending_message", pending.getMessageJson())

                        // Booleans are stored as 1 or 0 and enums by ordinal, so reordering an
                        // enum's constants changes what stored rows mean.
                        values.put("pending_is_block_batch", if (pending.blockBatch) 1 else 0)
                        values.put("pending_is_internal", if (pending.`internal`) 1 else 0)

                        values.put("pending_message_id", pending.messageId)
                        values.put("pending_type", pending.type.ordinal)
                        values.put("pending_parent_id", pending.parentId)
                        values.put("pending_message_type", pending.messageType.ordinal)

                        if (cursor.count == 0) {
                            dbw.insert("Pending", null, values)
                        } else {
                            dbw.update("Pending", values, """pending_id= '${pending.pendingId}'""", null)
                        }
                    } catch (e: Exception) {
                        Logger.error(TAG, "!!!!!Can't from DB Gifs")
                        Logger.error(TAG, e.message)
                    } finally {
                        cursor.close()
                    }
                }
            }
        }

        /**
         * Does nothing for a null record or messageId. It only updates rows whose pending_id
         * matches and never inserts, and unlike upsert it lets database errors propagate.
         */
        fun update(pending: PendingMessage?) {
            pending?.messageId?.let {
                val db = DatabaseManager.getReadableCoreDb(context)
                if (db != null) {
                    val values = ContentValues()
                    values.put("pending_time", pending.time)
                    values.put("pending_message", pending.getMessageJson())

                    values.put("pending_is_block_batch", if (pending.blockBatch) 1 else 0)
                    values.put("pending_is_internal", if (pending.`internal`) 1 else 0)

                    values.put("pending_message_id", pending.messageId)
                    values.put("pending_type", pending.type.ordinal)
                    values.put("pending_parent_id", pending.parentId)
                    values.put("pending_message_type", pending.messageType.ordinal)

                    db.update("Pending", values, "pending_id=" + pending.pendingId, null)
                }
            }
        }

        /**
         * A null id does nothing; otherwise every row with that message id is deleted, and errors
         * are logged rather than thrown.
         */
        fun deleteByMessageId(messageId: String?) {
            if (messageId == null) {
                return
            }
            try {
                val db = DatabaseManager.getWritableCoreDb(context)
                db?.execSQL("delete FROM Pending WHERE pending_message_id = ? ", arrayOf(messageId))
            } catch (ex: Exception) {
                Logger.error(TAG, ex.message)
            }
        }
    }
}
