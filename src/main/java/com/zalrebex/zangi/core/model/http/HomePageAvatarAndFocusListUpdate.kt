/*
 * Jackson-mapped pair of lists of focus and avatar updates; each list stays null when its key is
 * absent.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonProperty

class HomePageAvatarAndFocusListUpdate {
    /**
     * The JSON key is focusUpdateList, not the property name.
     */
    @JsonProperty("focusUpdateList")
    var focusUpdateModelList: ArrayList<FocusUpdateModel>? = null
    @JsonProperty("avatarUpdateList")
    var avatarUpdateList: ArrayList<AvatarUpdateModel>? = null
}
