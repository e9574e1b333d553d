/*
 * Contract for showing or hiding the menu, which defaults to showing it, and for setting the
 * toolbar's visibility.
 */
package com.zalrebex.zangi.callbacks

interface VisibilityController {
    fun setVisibilityMenu(show:Boolean = true)
    fun setVisibilityToolbar()
}
