/*
 * Declares a single navigation hook that opens the contact info fragment.
 */
package com.zalrebex.zangi.screens.callbacks

interface ContactInfoNavigator {
    fun openContactInfoFragment()
}
