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

    constructor()

    /**
     * A null subtitle is stored as an empty string.
     */
    constructor(title: String, subtitle: String?, viewType: ProfileOption?) {
        this.title = title
        this.subtitle = subtitle ?: ""
        this.viewType = viewType
    }

    /**
     * Ignores the flag passed in.
     */
    fun setEnabled(enabled: Boolean) {

    }
}
