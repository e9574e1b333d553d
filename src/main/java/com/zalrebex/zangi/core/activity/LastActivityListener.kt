/*
 * Receives each list of activity records that LastActivityManager builds from a signaling event.
 */
package com.zalrebex.zangi.core.activity

interface LastActivityListener {
    fun onLastActivityUpdated(value: ArrayList<LastActivity>)
}
