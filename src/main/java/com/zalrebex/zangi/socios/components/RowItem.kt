/*
 * Holds data for one row, where only visible can change and the other values are read-only and
 * start null.
 */
package com.zalrebex.zangi.socios.components

class RowItem {

    val iconRes: Int? = null
    val title: String? = null
    val subtitle: String? = null
    var visible = false
    val colorRes: Int? = null
}
