/*
 * Defines the top-level log tag that JsonUtils passes to Logger.error.
 */
package com.zalrebex.zangi.core.utils

val tag = "Json"
