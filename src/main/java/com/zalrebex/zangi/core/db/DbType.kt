/*
 * Maps each column kind to its SQL type text, including DEFAULT variants; format simply returns
 * that text unchanged.
 */
package com.zalrebex.zangi.core.db

enum class DbType(val sqlType: String) {
    DBINT("INT"),
    DBINT_DEFAULT("INT DEFAULT 0"),
    DBBIGINT("BIGINT"),
    DBBIGINT_DEFAULT("BIGINT DEFAULT 0"),
    DBSTRING("TEXT"),
    DBBLOB("BLOB"),
    DBBLOB_DEFAULT("BLOB DEFAULT NULL");

    companion object {
        fun format(dbTableType: DbType): String {
            return dbTableType.sqlType
        }
    }
}
