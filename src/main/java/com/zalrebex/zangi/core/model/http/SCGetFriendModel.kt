/*
 * Holds one friend entry that Jackson binds from JSON. Each @JsonProperty key maps onto a mutable
 * field that starts with a default.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonProperty

class SCGetFriendModel {

    @JsonProperty("referred")
    var referred: Boolean = false

    /**
     * Keeps -1 when the JSON has no userId key, since Jackson sets only the keys that are present.
     */
    @JsonProperty("userId")
    var userId: Int = -1

    @JsonProperty("number")
    var number: String? = ""

    @JsonProperty("nickname")
    var nickname: String? = ""

    @JsonProperty("avatarHash")
    var avatarHash: String? = ""

    @JsonProperty("email")
    var email: String? = ""

    @JsonProperty("firstname")
    var firstname: String? = ""

    @JsonProperty("lastname")
    var lastname: String? = ""

    @JsonProperty("status")
    var status: Int = -1
}
