/*
 * Holds a suggestion's label plus selected and enabled flags, both false at first.
 */
package com.zalrebex.zangi.socios.components

class ContactSuggestion {
    var label: String = ""
    var selected: Boolean = false
    var enabled: Boolean = false
}
