/*
 * Describes one virtual network that can be built empty or with all four values at once.
 */
package com.zalrebex.zangi.core.model.http

class VirtualNetwork {
    var networkId: Long? = 0
    var nickname: String? = ""
    var label: String? = ""
    var callName: String? = ""

    /**
     * The empty constructor keeps the defaults: networkId 0 and empty strings.
     */
    constructor() {}

    constructor(networkId: Long?, nickname: String?, label: String?, callName: String?) {
        this.networkId = networkId
        this.nickname = nickname
        this.label = label
        this.callName = callName
    }
}
