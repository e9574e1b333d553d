/*
 * Exposes the fixed name "StorageService" through a read-only property.
 */
package com.zalrebex.zangi.core.services.impl

object StorageServiceName {
    val serviceName:String
        get() {
            return "StorageService"
        }
}
