/*
 * Contract for a screen host that switches search mode on and off and holds the current search
 * text.
 */
package com.zalrebex.zangi.callbacks

interface SearchController {
    val searchMode:Boolean

    fun changeSearchMode(mode:Boolean)

    fun getCurrentFragmentTag():String?

    var searchText:String?
}
