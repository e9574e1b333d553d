/*
 * Refreshable whose refresh does nothing, for callers that need one.
 */
package com.zalrebex.zangi.screens.sms

import com.zalrebex.zangi.core.api2.Refreshable

internal class NoOpAction : Refreshable {
    override fun refresh() {
        //Do nothing
    }
}
