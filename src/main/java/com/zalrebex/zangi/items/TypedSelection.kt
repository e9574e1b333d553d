package com.zalrebex.zangi.items

import com.zalrebex.zangi.core.mute.MuteItem

/** One row of a choice dialog (mute lengths, group settings): its label, the mute type it stands for, and whether it is the current one. */
class TypedSelection {
    var name: String? = null
    var type: MuteItem.MuteType = MuteItem.MuteType.NOT_MUTED
    /**
     * Makes the Java getter isSelected instead of getSelected.
     */
    @get:JvmName("isSelected")
    var selected: Boolean = false
}
