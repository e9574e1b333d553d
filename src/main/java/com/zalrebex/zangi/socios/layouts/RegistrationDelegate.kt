/*
 * Declares the callbacks a registration layout fires for taps, text changes, list selections, link
 * taps and checkbox toggles. Every method has a default body, so an implementer overrides only the
 * events it handles.
 */
package com.zalrebex.zangi.socios.layouts

import com.zalrebex.zangi.socios.components.ItemViewType
import com.zalrebex.zangi.socios.components.SociosListItem
import com.zalrebex.zangi.socios.components.ZCollectionView

interface RegistrationDelegate {

    fun onBackgroundClick() { }
    fun onBackBtnClick() { }
    fun onContinueButtonClicked() { }
    fun onSkipButtonClicked() { }
    fun onTextChangetListner(text: CharSequence?) { }
    fun onStatusScreenGenderItemModel(model: SociosListItem, list: ArrayList<SociosListItem>, position: Int) { }
    fun onLinkTextClick(url: String) { }
    fun onKeepCheckBoxClick(isChecked: Boolean) { }
    /**
     * Default returns TYPE_OF_ITEM_VIEW for any item.
     */
    fun getOpenedItemViewType(model: SociosListItem): ItemViewType {
        return ItemViewType.TYPE_OF_ITEM_VIEW
    }
    fun collectionViewItemClick(position: Int, view: ZCollectionView<SociosListItem>? = null, item: SociosListItem? = null) { }
}
