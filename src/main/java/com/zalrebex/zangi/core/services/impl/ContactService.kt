package com.zalrebex.zangi.core.services.impl

/** The contact service the engine hands out as connectionService. */
typealias ContactService = ContactSyncService
