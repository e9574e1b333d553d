/*
 * Lets a screen toggle its continue button; by default nothing happens.
 */
package com.zalrebex.zangi.socios.fragments

interface ProfileOffersListener {
    fun setContinueEnabled(isContinueEnabled : Boolean) {}
}
