/*
 * Callback for a click on an item, carrying its ProfileActionType and position.
 */
package com.zalrebex.zangi.socios.fragments

import com.zalrebex.zangi.socios.components.ProfileActionType

interface ItemClickListener {
    fun onItemClick(actionEnum: ProfileActionType, position: Int)
}
