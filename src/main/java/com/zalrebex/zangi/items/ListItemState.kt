/*
 * Mutable row state: a selection flag plus title, subtitle and footer text.
 */
package com.zalrebex.zangi.items

class ListItemState {
    var selected: Boolean = false

    var title: String = ""
    var subtitle: String = ""
    var footer: String = ""

}
