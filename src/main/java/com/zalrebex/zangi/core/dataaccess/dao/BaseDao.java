package com.zalrebex.zangi.core.dataaccess.dao;

import android.database.Cursor;

/**
 * Common base type of the DAOs. Each DAO overrides the operations its table supports; the
 * others do nothing (and readCursor reads nothing).
 *
 * @param <T> the entity type handled by the DAO
 */
public abstract class BaseDao<T> {

    public void upsert(T item) {
    }

    public void update(T item, boolean flag) {
    }

    public void delete(T item) {
    }

    public T readCursor(Cursor cursor) {
        return null;
    }
}
