/*
 * Holds one action row: a title and subtitle, an optional ProfileOption view type, and flags for
 * showing, loading, selecting and editing.
 */
package com.zalrebex.zangi.socios.components

import com.zalrebex.zangi.socios.model.ProfileOption

class ActionItem {

    var title: String = ""
    var subtitle: String = ""
    var maxCount: Int? = null
    var visible = true
    var loaded = false
    var selectable = false
    var viewType: ProfileOption? = null
    // Shown in its edit form (set from the page's edit mode and isEditable).
    var editForm = false
    var isEditable = true
        private set
    /**
     * An inverse view of visible with no field of its own, so setting isHidden to true sets
     * visible to false.
     */
    var isHidden: Boolean
        get() = !visible
        set(value) {
            visible = !value
        }

    constructor()

    constructor(title: String, subtitle: String?, viewType: ProfileOption?) {
        this.title = title
        this.subtitle = subtitle ?: ""
        this.viewType = viewType
    }

    /**
     * Code outside the class can change isEditable only through this method, because its setter is
     * private.
     */
    fun setEnabled(enabled: Boolean) {
        isEditable = enabled
    }
}
