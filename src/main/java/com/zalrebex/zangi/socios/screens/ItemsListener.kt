/*
 * Callback that receives an updated list of SociosListItem entries.
 */
package com.zalrebex.zangi.socios.screens

import com.zalrebex.zangi.socios.components.SociosListItem

interface ItemsListener {
    fun onListUpdated(items: ArrayList<SociosListItem>)
}
