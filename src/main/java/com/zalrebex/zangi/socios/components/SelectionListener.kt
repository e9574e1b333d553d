/*
 * Reports selection changes at each position and an overall toggle state.
 */
package com.zalrebex.zangi.socios.components

interface SelectionListener {
    fun onItemSelected(position: Int, selected: Boolean)
    fun onToggled(toggled: Boolean)
}
