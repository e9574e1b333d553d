/*
 * Callback contract for telling an implementer to reload its data, drop it, or show an empty
 * state.
 */
package com.zalrebex.zangi.socios.fragments

interface FragmentCallback {
    fun refreshData()
    fun clearData()
    fun showEmptyState()
}
