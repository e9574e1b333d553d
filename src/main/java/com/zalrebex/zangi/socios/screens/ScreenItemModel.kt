/*
 * Model built from a name, an avatar drawable resource and an item view type, each with a default.
 */
package com.zalrebex.zangi.socios.screens

import com.zalrebex.sociosnetwork.R
import com.zalrebex.zangi.socios.components.ItemViewType

class ScreenItemModel(private var name: String = "", avatar: Int = R.drawable.ic_default_contact_avatar, private var type: ItemViewType = ItemViewType.TYPE_OF_ITEM_VIEW) {
}
