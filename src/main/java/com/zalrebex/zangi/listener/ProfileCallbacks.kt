/*
 * Three no-argument hooks named for refresh, show and hide events.
 */
package com.zalrebex.zangi.listener

interface ProfileCallbacks {
    fun onRefresh()
    fun onShow()
    fun onHide()
}
