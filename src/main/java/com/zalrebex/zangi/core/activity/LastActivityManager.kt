/*
 * Turns a signaling user-activity event into LastActivity records and passes the list to every
 * registered listener. notifyListeners builds the list first, then hands the same ArrayList
 * instance to each listener while holding the object's monitor. addListener and removeListener
 * take that same monitor, so the listener list cannot change during delivery. Building a record
 * also starts an asynchronous update of that number's engine version in contacts.
 */
package com.zalrebex.zangi.core.activity

import com.zalrebex.zangi.core.Signaling.SignalingUserActivityList
import com.zalrebex.zangi.core.model.contact.ContactsManagerVersionHelper

object LastActivityManager {
    private var listeners: ArrayList<LastActivityListener> = ArrayList()
    private val lock = Object()

    fun buildLastActivityList(event: SignalingUserActivityList): ArrayList<LastActivity> {
        val result = ArrayList<LastActivity>()
        for (info in event.statusList) {
            val activity = info.activity
            val engineVersion = info.engineVersion ?: ""
            var number = activity?.number ?: ""
            // Strip the domain part of the user address
            val numbers = number.split("@")
            // split always returns at least one piece, so "123@host" becomes "123" and a number
            // with no "@" stays whole.
            if (numbers.isNotEmpty()) {
                number = numbers[0]
            }
            synchronized(lock) {
                val lastActivity = LastActivity()
                lastActivity.number = number
                lastActivity.status = ActivityStatus.fromString(activity?.status ?: "")
                lastActivity.timestamp = (activity?.lastActivity ?: 0).toLong()
                result.add(lastActivity)
            }
            ContactsManagerVersionHelper.changeContactNumberEngineVersionAsync(number, engineVersion)
        }
        return result
    }

    fun notifyListeners(response: SignalingUserActivityList) {
        val result = buildLastActivityList(response)
        synchronized(this) {
            for (listener in listeners) {
                listener.onLastActivityUpdated(result)
            }
        }
    }

    fun addListener(activity: LastActivityListener) {
        synchronized(this) {
            listeners.add(activity)
        }
    }

    fun removeListener(activity: LastActivityListener) {
        synchronized(this) {
            listeners.remove(activity)
        }
    }
}
