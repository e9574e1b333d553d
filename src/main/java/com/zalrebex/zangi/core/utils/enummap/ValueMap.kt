/*
 * Base class that receives a map from keys to values.
 */
package com.zalrebex.zangi.core.utils.enummap

open class ValueMap<T, V>(valueMap: Map<T, V>)
