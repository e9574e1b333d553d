/*
 * Callback contract that receives the ExtendedBar whose item was long-clicked.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.screens.ExtendedBar

interface ItemLongClickListener {
    fun onItemLongClicked(bar: ExtendedBar)
}
