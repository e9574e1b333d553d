/*
 * Persists VirtualNetwork objects in t_virtual_network, keyed by t_v_n_id, which holds networkId.
 * save and saveAll look each network up with getById: existing ones go to updateInBackground,
 * which writes on a new thread, and new ones are inserted at once. saveAll does all its inserts in
 * one transaction through a single compiled statement. getAll and getById map rows with
 * getVirtualNetwork. save, getAll, getById and updateInBackground are synchronized on the
 * instance, but the background update's database write runs after that lock is released, so it may
 * finish after the caller has returned. Errors are logged rather than thrown.
 */
package com.zalrebex.zangi.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.zalrebex.zangi.core.utils.Logger

class VirtualNetworkDao( private val context: Context) {
    private val TAG = VirtualNetworkDao::class.java.simpleName
    /**
     * Projection for the reads. getVirtualNetwork looks columns up by name, so their order does
     * not matter.
     */
    private val columns = arrayOf("t_v_n_id", "t_v_n_nikname",
            "t_v_n_label", "t_v_n_callname")

    @Synchronized
    private fun getVirtualNetworkValues(virtualNetwork: VirtualNetwork): ContentValues {
        val values = ContentValues()
        // The id is included too, so an update rewrites t_v_n_id with the same value it was
        // matched on.
        values.put("t_v_n_id", virtualNetwork.networkId)
        values.put("t_v_n_nikname", virtualNetwork.nickname)
        values.put("t_v_n_label", virtualNetwork.label)
        values.put("t_v_n_callname", virtualNetwork.callName)
        return values
    }

    /**
     * Used by the anonymous thread in updateInBackground.
     */
    fun getContext(): Context {
        return context
    }

    @Synchronized
    fun updateInBackground(virtualNetwork: VirtualNetwork) {
        // Returns as soon as the thread starts, so callers such as save cannot learn whether the
        // update succeeded.
        object : Thread() {
            override fun run() {
                try {
                    val dbWrite = DatabaseManager.getWritableCoreDb(getContext())
                    val values = getVirtualNetworkValues(virtualNetwork)
                    // networkId is concatenated unquoted into the where clause, as a numeric
                    // match.
                    dbWrite?.update("t_virtual_network", values, "t_v_n_id" + " = " + virtualNetwork.networkId, null)
                } catch (e: Exception) {
                    Logger.error(TAG, "VirtualNetwork update " + e.message)
                }

            }
        }.start()
    }

    @Synchronized
    private fun getVirtualNetwork(cursor: Cursor): VirtualNetwork {
        // The cursor must be on a row that has all four columns. A missing column gives index -1,
        // and the getter then throws.
        return VirtualNetwork(cursor.getLong(cursor.getColumnIndex("t_v_n_id")),
                cursor.getString(cursor.getColumnIndex("t_v_n_nikname")),
                cursor.getString(cursor.getColumnIndex("t_v_n_label")),
                cursor.getString(cursor.getColumnIndex("t_v_n_callname")))
    }

    @Synchronized
    fun getAll(): List<VirtualNetwork> {
        val list = ArrayList<VirtualNetwork>()
        var cursor: Cursor? = null
        try {
            // With no database, an empty list is returned rather than null.
            val dbRead = DatabaseManager.getReadableCoreDb(context) ?: return list
            cursor = dbRead.query("t_virtual_network", columns, null,
                    null, null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(getVirtualNetwork(cursor))
                } while (cursor.moveToNext())
            }

        } catch (e: Exception) {
            Logger.error(TAG, "get virtual network list " + e.message)
        } finally {
            cursor?.close()
        }
        return list
    }

    @Synchronized
    fun getById(id: Long): VirtualNetwork? {
        var cursor: Cursor? = null
        var virtualNetwork = null as VirtualNetwork?
        try {
            // Returns null when there is no database, no cursor or no matching row, and also after
            // a logged exception.
            val db = DatabaseManager.getReadableCoreDb(context) ?: return null
            cursor = db.query("t_virtual_network", columns, "t_v_n_id" + "=" + id, null, null, null, null)
            if (cursor == null) return null
            if (cursor.moveToFirst()) virtualNetwork = getVirtualNetwork(cursor)
        } catch (e: Exception) {
            Logger.error(TAG, "VirtualNetwork get " + e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        return virtualNetwork
    }

    @Synchronized
    fun save(virtualNetwork: VirtualNetwork) {
        try {
            // A null networkId is looked up as 0. For example, with no row 0 the network is
            // inserted, and its t_v_n_id is null.
            val vn = getById(virtualNetwork.networkId ?: 0)
            if (vn != null) {
                updateInBackground(virtualNetwork)
            } else {
                val dbWrite = DatabaseManager.getWritableCoreDb(context)
                val values = getVirtualNetworkValues(virtualNetwork)
                dbWrite?.insert("t_virtual_network", null, values)
            }
        } catch (e: Exception) {
            Logger.error(TAG, "VirtualNetwork insert " + e.message)
        }

    }

    fun saveAll(list: Collection<VirtualNetwork>?) {
        // A null or empty collection is logged and nothing is written.
        if (list == null || list.isEmpty()) {
            Logger.error(TAG, "VIRTUAL_NETWORK multiInsert on empty list")
            return
        }
        val db = DatabaseManager.getWritableCoreDb(context) ?: return
        var stmt: SQLiteStatement? = null
        try {
            val cmd = "INSERT INTO t_virtual_network (t_v_n_id,t_v_n_nikname,t_v_n_label,t_v_n_callname) VALUES (?,?,?,?)"

            // Compiled once and rebound for each item, instead of parsing the insert per row.
            stmt = db.compileStatement(cmd)
            // If the database is not open, no transaction starts and nothing is written. The
            // statement is still closed below.
            if (db.isOpen) {
                db.beginTransaction()
                try {

                for (item in list) {
                    // Items with a null networkId are skipped entirely, neither inserted nor
                    // updated.
                    item.networkId?.let {
                        // entries that already exist are updated in the background instead of inserted
                        if (getById(it) != null) {
                            updateInBackground(item)
                            return@let
                        }

                        // Clears the previous item's values so none carry over into this insert.
                        stmt.clearBindings()

                        stmt.bindLong(1,  it)
                        // Null string fields are bound as SQL NULL, since bindString does not
                        // accept null.
                        if (item.nickname != null) stmt.bindString(2, item.nickname) else stmt.bindNull(2);
                        if (item.label != null) stmt.bindString(3, item.label) else stmt.bindNull(3);
                        if (item.callName != null) stmt.bindString(4, item.callName) else stmt.bindNull(4)

                        stmt.executeInsert()
                    }

                }

                // Reached only when every item was handled without an exception. Only then does
                // endTransaction commit the inserts.
                db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
        }
        catch (e: Exception) {
            // If an insert throws, the transaction is ended without being marked successful, so
            // its inserts are rolled back.
            Logger.error(TAG, "VirtualNetwork multiInsert " + e.message, e)
        }
        finally {
            // The statement is closed on every path, including after an exception.
            stmt?.close()
        }

    }

    //clear all
    fun deleteAll() {
        try {
            val writableCoreDb = DatabaseManager.getWritableCoreDb(context) ?: return
            // A null where clause deletes every row in the table.
            writableCoreDb.delete("t_virtual_network", null, null)
        } catch (e: Exception) {
            Logger.error(TAG, "VirtualNetwork deleteAll " + e.message)
        }

    }


}
