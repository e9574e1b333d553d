/*
 * A callback contract with one method that takes no arguments, onNetworkChanged.
 */
package com.zalrebex.zangi.core.services.impl

interface NetworkChangeListener {
    fun onNetworkChanged()
}
