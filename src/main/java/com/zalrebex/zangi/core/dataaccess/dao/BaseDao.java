package com.zalrebex.zangi.core.dataaccess.dao;

/**
 * Common base type of the DAOs.
 *
 * @param <T> the entity type handled by the DAO
 */
public abstract class BaseDao<T> {
}
