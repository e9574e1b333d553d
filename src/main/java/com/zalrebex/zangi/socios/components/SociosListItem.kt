/*
 * Describes a list entry that can nest further entries in children; it is also the item type of
 * the ZCollectionView passed to ItemClickListener. Its name, avatar, inner name, view type and
 * extra value are read-only outside the class and are set only by the constructors. Each
 * constructor sets name and avatar, then adds either a ProfileOption view type, optionally with an
 * extra value, or an inner name. The display and state flags are public and can change, and most
 * of them start false.
 */
package com.zalrebex.zangi.socios.components

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.socios.model.ProfileOption

class SociosListItem {

    var title: String? = null
    var subtitle: String? = null
    var bold: Boolean = false
    var itemViewType: ItemViewType = ItemViewType.TYPE_OF_ITEM_VIEW
    var visible: Boolean = false
    var position: Int = 0
    var enabled: Boolean = false
    /**
     * Stays null unless the four-argument constructor supplies it.
     */
    var extraValue: Int? = null
        private set
    var name: String = ""
        private set
    /**
     * Only the name-and-avatar constructor fills this, and it is empty when that argument is left
     * out.
     */
    var innerName: String = ""
        private set
    /**
     * Keeps the default contact avatar only when the object is built without arguments, because
     * every other constructor replaces it.
     */
    var avatarResId: Int = R.drawable.ic_default_contact_avatar
        private set
    var verified: Boolean = false
    /**
     * The list itself can be replaced, so hasChildren reflects whichever list is assigned at the
     * time it is called.
     */
    var children = ArrayList<SociosListItem>()
    var viewType: ProfileOption? = null
        private set
    var isClickable: Boolean = true
    var isLoading: Boolean = false
    var badgeCount: Int? = null
    var muted: Boolean = false
    var expanded: Boolean = false
    var isHovered: Boolean = false
    var selected: Boolean = false
    var isEditable: Boolean = false
    var isDeleted: Boolean = false
    // Profile goals: a checked parent or child, a private section, and an item of the offer side.
    var isTitleItem: Boolean = false
    var isVisibleInEdit: Boolean = false
    var isVisibleOffer: Boolean = false

    constructor(name: String, avatarResId: Int, viewType: ProfileOption) {
        this.name = name
        this.avatarResId = avatarResId
        this.viewType = viewType
    }

    constructor(name: String, avatarResId: Int, viewType: ProfileOption, extraValue: Int) {
        this.name = name
        this.avatarResId = avatarResId
        this.viewType = viewType
        this.extraValue = extraValue
    }

    constructor(name: String, avatarResId: Int, generalInnerName: String = "") {
        this.name = name
        this.avatarResId = avatarResId
        this.innerName = generalInnerName
    }

    constructor()

    /**
     * Returns true when children holds at least one entry; an empty list returns false.
     */
    fun hasChildren(): Boolean {
        return children.isNotEmpty()
    }

    fun setAlpha(alpha: Float) {

    }
}
