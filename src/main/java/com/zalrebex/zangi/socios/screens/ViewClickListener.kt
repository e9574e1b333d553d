/*
 * Callback pair for short and long clicks on a given view.
 */
package com.zalrebex.zangi.socios.screens

import android.view.View

interface ViewClickListener {
    fun onItemClick(view : View)
    fun onItemLongClick(view : View)
}
