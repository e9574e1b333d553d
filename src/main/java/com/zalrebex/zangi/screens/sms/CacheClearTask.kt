/*
 * Runnable that, when run, calls LinkPreviewManager.reloadItems.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.utils.LinkPreviewManager

internal object CacheClearTask : Runnable {
    override fun run() {
        LinkPreviewManager.reloadItems()
    }
}
