/*
 * Two-call lifecycle contract; each call returns a Boolean to the caller.
 */
package com.zalrebex.zangi.core.api2

interface Startable {
    fun start(): Boolean
    fun stop(): Boolean
}
