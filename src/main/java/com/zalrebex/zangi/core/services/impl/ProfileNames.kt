package com.zalrebex.zangi.core.services.impl

/** ProfileService's name helpers under the name their Kotlin callers use. */
typealias ProfileNames = ProfileService
