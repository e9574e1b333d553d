/*
 * Describes one event, built by one of two constructors. One makes a timed event with Long start
 * and end times, an owner and an all-day flag. The other makes an icon entry whose date text is
 * kept in endTime. Every property is read-only outside the class.
 */
package com.zalrebex.zangi.socios.components

import com.zalrebex.sociosnetwork.R

class EventItem2 {

    var name = ""
        private set
    var description = ""
        private set
    var endTime = ""
        private set
    /**
     * Stays null unless the timed constructor sets it, and the same holds for endTime2.
     */
    var startTime: Long? = null
        private set
    private var location = ""
    var endTime2: Long? = null
        private set
    var owner: String? = null
        private set
    var allDay: Boolean = false
        private set

    /**
     * Keeps this default drawable unless the icon constructor passes another.
     */
    var iconResId = R.drawable.sc_minion
        private set

    constructor(name: String, description: String, startTime: Long, location: String, owner: String?, allDay: Boolean, endTime2: Long) {
        this.name = name
        this.description = description
        this.startTime = startTime
        this.location = location
        this.owner = owner
        this.allDay = allDay
        this.endTime2 = endTime2
    }

    constructor()

    constructor(iconResId: Int, name: String, description: String, date: String, location: String, checkable: Boolean) {
        this.iconResId = iconResId
        this.name = name
        this.description = description
        this.endTime = date
        this.location = location
    }
}
