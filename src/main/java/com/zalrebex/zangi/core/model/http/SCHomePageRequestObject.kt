/*
 * Groups four lists that Jackson fills from a home-page JSON payload. New users and interest-based
 * users share one element type.
 */
package com.zalrebex.zangi.core.model.http

import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

class SCHomePageRequestObject {

    /**
     * Each list starts null and stays null when its key is missing, so readers must null-check
     * every list.
     */
    @JsonProperty("newUsers")
    var newUserList: ArrayList<NewUsersAndBasedOnInterestsUsersModel>? = null

    @JsonProperty("basedOnInterestsUsers")
    var basedOnInterestsUsersModelList: ArrayList<NewUsersAndBasedOnInterestsUsersModel>? = null

    @JsonProperty("focusUpdateList")
    var focusUpdateModelList: ArrayList<FocusUpdateModel>? = null

    @JsonProperty("avatarUpdateList")
    var avatarUpdateList: ArrayList<AvatarUpdateModel>? = null
}
