package com.zalrebex.zangi.core.storage.entries

/**
 * A value the database keeps under a key.
 */
class StoredEntry(var key: String?, var value: String?)
