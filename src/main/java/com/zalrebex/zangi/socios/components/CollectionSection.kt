package com.zalrebex.zangi.socios.components

/**
 * Holds a titled group of profile items. viewType chooses how the group is shown and cannot change
 * after construction.
 */
class CollectionSection {
    val items: ArrayList<ProfileModel> = arrayListOf()
    var title: String = ""
    val viewType: Int

    constructor(viewType: Int) {
        this.viewType = viewType
    }

    constructor() {
        // Without an argument the section gets -1, which matches none of the type codes below.
        this.viewType = -1
    }

    companion object types {
        private var _typeUnset = 0
        private var  _typeZOther = 1
        private var  _typeZOtherHaveList = 2
        private var  _typeTextSection = 3
        private var  _typeInviteToSocios = 4
        private var  _typeTextSectionAndLine = 5
        private var  _typeReserved6 = 6
        private var  _typeReserved7 = 7

        /**
         * The codes run from 0 to 7, and only these read-only getters expose them outside the
         * class.
         */
        val typeTextSection: Int get() = _typeTextSection
        val typeZOtherHaveList: Int get() = _typeZOtherHaveList
        val typeInviteToSocios: Int get() = _typeInviteToSocios
        val typeReserved6: Int get() = _typeReserved6
        val typeTextSectionAndLine: Int get() = _typeTextSectionAndLine
        val typeZOther: Int get() = _typeZOther
        val typeUnset: Int get() = _typeUnset
        val typeReserved7: Int get() = _typeReserved7

        // The home list's rows by the names its screen and adapter use: section titles (new members,
        // based on interests), the horizontal member lists (top, bottom) and the vertical update feed.
        val NEW_MEMBERS: Int get() = _typeReserved6
        val viewType: Int get() = _typeReserved7
        val BASED_ON_INTERESTS: Int get() = viewType
        val MEMBER: Int get() = _typeInviteToSocios
        val items: Int get() = _typeZOther
        val NORMAL: Int get() = items
        val USERS_UPDATE: Int get() = _typeZOtherHaveList
        // Kinds of entries in the update feed, kept in each ProfileModel's sortOrder.
        val UPDATE_FOCUS: Int get() = HomeItemType.TEXT
        val UPDATE_AVATAR: Int get() = HomeItemType.IMAGE
    }
}
