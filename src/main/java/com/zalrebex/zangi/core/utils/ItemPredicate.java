/*
 * The test that CollectionUtils.findFirst applies to each item until one returns true.
 */
package com.zalrebex.zangi.core.utils;

public interface ItemPredicate<T> {
    boolean apply(T t);
}
