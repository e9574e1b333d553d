package com.zalrebex.zangi.core.services.impl

/** The profile service under the name its Kotlin callers use. */
typealias ProfileServiceImpl = ProfileService
