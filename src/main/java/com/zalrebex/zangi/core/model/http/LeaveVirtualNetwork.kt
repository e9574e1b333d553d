/*
 * A single nullable flag, where null stays distinct from false.
 */
package com.zalrebex.zangi.core.model.http

class LeaveVirtualNetwork {
    var leave: Boolean? = null
}
