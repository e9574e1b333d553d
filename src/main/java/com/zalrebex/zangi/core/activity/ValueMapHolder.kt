/*
 * Base type for enum companions, built from a map of code to constant.
 */
package com.zalrebex.zangi.core.activity

open class ValueMapHolder<T : Any, V>(valueMap: Map<T, V>)
