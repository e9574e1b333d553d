/*
 * Jackson-mapped profile with user and business sections plus number and nickname; isNull reports
 * whether none of the profile details is filled in.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class ProfileBean {
    @JsonProperty("user")
    var user: User? = null
    @JsonProperty("business")
    var business: Business? = null
    @JsonProperty("number")
    var number: String? = null
    @JsonProperty("nickname")
    var nickname: String? = null

    /**
     * JsonIgnore keeps isNull out of the JSON. It returns true when every listed user and business
     * field is null, which includes a null user or business; number and nickname are not checked.
     */
    @JsonIgnore
    fun isNull(): Boolean {
        return user?.country == null && user?.focus == null && user?.gender == null && user?.hobbies == null && user?.language == null && user?.lookingfor == null && user?.name == null
                && user?.offer == null && user?.status == null && business?.about == null && business?.income == null && business?.industry == null && business?.joblevel == null
    }
}
