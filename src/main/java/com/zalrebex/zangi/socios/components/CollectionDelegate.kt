/*
 * Callbacks that supply a view for each position and configure it.
 */
package com.zalrebex.zangi.socios.components

import android.view.View

interface CollectionDelegate {
    fun getView(position: Int): View?
    fun onConfigureProperties(view: View, position: Int, view_type: Int?)
}
