/*
 * Lets a screen switch its paging on or off through one callback.
 */
package com.zalrebex.zangi.screens.sms.gallery

interface PagingCallback {
    fun setPagingEnable(b: Boolean)
}
