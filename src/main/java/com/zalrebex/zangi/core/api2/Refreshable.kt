/*
 * Functional interface, so a lambda can serve as a refresh callback.
 */
package com.zalrebex.zangi.core.api2

fun interface Refreshable {
    fun refresh()
}
