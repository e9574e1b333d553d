/*
 * Refreshable whose refresh call has no effect at all.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.api2.Refreshable

internal class NoOpListener : Refreshable {
    override fun refresh() {
        //Do nothing
    }
}
