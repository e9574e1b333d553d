package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.socios.components.ProfileActionType

/**
 * Told by the profile actions list which action was picked, and at which row.
 */
interface ProfileActionsCallback {
    /**
     * type may be null. position is the index of the tapped row.
     */
    fun onActionSelected(type: ProfileActionType?, position: Int)
}
