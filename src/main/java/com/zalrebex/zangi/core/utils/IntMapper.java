/*
 * Maps a value of type T to a primitive int without boxing.
 */
package com.zalrebex.zangi.core.utils;

public interface IntMapper<T> {
    int apply(T value);
}
