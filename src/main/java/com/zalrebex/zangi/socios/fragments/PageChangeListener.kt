/*
 * Callbacks for a pager position losing selection and gaining selection.
 */
package com.zalrebex.zangi.socios.fragments

interface PageChangeListener {
    fun onPageUnselected(position: Int)
    fun onPageSelected(position: Int)
}
