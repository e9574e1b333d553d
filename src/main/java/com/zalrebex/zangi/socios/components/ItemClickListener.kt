/*
 * A click callback whose default body does nothing, so implementers override it only when they
 * need it.
 */
package com.zalrebex.zangi.socios.components

interface ItemClickListener {
    fun onItemClick(collectionView: ZCollectionView<SociosListItem>?) {

    }
}
