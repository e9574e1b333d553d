/*
 * Holds title and subtitle visibility flags, which stay off unless passed in and can change
 * afterward.
 */
package com.zalrebex.zangi.socios.components

class ToggleFlags(
    var showTitle: Boolean = false,
    var showSubtitle: Boolean = false,
    width: Int = 8,
    height: Int = -1,
    cornerRadius: Int = 8
) {

    fun setPadding(padding: Int) {

    }
}
