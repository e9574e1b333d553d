/*
 * A mutable message record whose five constructors each set a different subset of the fields. Any
 * field a constructor does not set keeps its default, which is null for the strings and arrays and
 * 0 for the integers.
 */
package com.zalrebex.zangi.core

class MessageEvent {
    var tid: String? = null
    var from: String? = null
    var fileName: String? = null
    var fileSize: Int = 0
    /**
     * Holds the raw integer code rather than an EventType; converting it with fromCode gives null
     * for unassigned codes.
     */
    var eventType: Int = 0
    var message: ByteArray? = null
    var instMessageType: Int = 0
    var json: ByteArray? = null
    var thumb: ByteArray? = null

    /**
     * The byte arrays are stored as references, so later changes by the caller show through this
     * object.
     */
    constructor(
        message: ByteArray?, json: ByteArray?, thumb: ByteArray?,
        eventType: Int, instMessageType: Int
    ) {
        this.message = message
        this.json = json
        this.thumb = thumb
        this.eventType = eventType
        this.instMessageType = instMessageType
    }

    constructor(
        message: ByteArray?, json: ByteArray?,
        eventType: Int, instMessageType: Int
    ) {
        this.message = message
        this.json = json
        this.eventType = eventType
        this.instMessageType = instMessageType
    }

    /**
     * Leaves json, thumb and instMessageType at their defaults.
     */
    constructor(message: ByteArray?, eventType: Int) {
        this.message = message
        this.eventType = eventType
    }

    constructor(message: ByteArray?, eventType: Int, instMessageType: Int) {
        this.message = message
        this.eventType = eventType
        this.instMessageType = instMessageType
    }

    /**
     * Sets only file-transfer fields; message, json and thumb stay null.
     */
    constructor(tid: String?, from: String?, fileName: String?, fileSize: Int, eventType: Int) {
        this.tid = tid
        this.from = from
        this.fileName = fileName
        this.fileSize = fileSize
        this.eventType = eventType
    }
}
