package com.zalrebex.zangi.socios.fragments

interface SCFragmentListener {
    /**
     * The empty default lets implementers leave this call out.
     */
    fun setContinueEnabled(isEnabled: Boolean) {
        // default implementation does nothing
    }
}
