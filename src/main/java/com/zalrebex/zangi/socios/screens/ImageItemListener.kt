/*
 * Callback for taps on an image item view and its keep check box.
 */
package com.zalrebex.zangi.socios.screens

import com.zalrebex.zangi.socios.components.ZImageItemView

interface ImageItemListener {
    fun onImageItemClick(view: ZImageItemView)
    fun onKeepCheckBoxClick(isChecked:Boolean)

}
