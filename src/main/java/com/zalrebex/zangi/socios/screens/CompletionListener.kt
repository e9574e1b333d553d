/*
 * Callback interface with one no-argument method that signals completion.
 */
package com.zalrebex.zangi.socios.screens

interface CompletionListener {
    fun onCompleted()
}
