/*
 * Supplies the fixed log tag used by the messaging callbacks and tasks.
 */
package com.zalrebex.zangi.core.services.impl

object MessagingServiceTag {
    val tag : String
    get() = "MessagingService"

}
