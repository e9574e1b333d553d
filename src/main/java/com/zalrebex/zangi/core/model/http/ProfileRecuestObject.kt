/*
 * Jackson request body bundling a profile, media list, social links, avatar hash and email.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonProperty

class ProfileRecuestObject {
    @JsonProperty("profile")
    var profile: ProfileBean? = null
    @JsonProperty("mediaList")
    var mediaList: ArrayList<MediaModel>? = null
    @JsonProperty("socialLinks")
    var socialLinks: ArrayList<SocialLink>? = null
    /**
     * The property avatar maps to the JSON key avatarHash and is typed Any.
     */
    @JsonProperty("avatarHash")
    var avatar: Any? = null
    @JsonProperty("email")
    var email: String? = null
}
