/*
 * Records one matched substring with its start and end positions, set through the constructor.
 */
package com.zalrebex.zangi.core.model.sms

class MySimpleMatch {
    internal var start: Int = 0
    internal var end: Int = 0
    internal var match: String

    constructor(start: Int, end: Int, match: String) {
        this.start = start
        this.end = end
        this.match = match
    }
}
