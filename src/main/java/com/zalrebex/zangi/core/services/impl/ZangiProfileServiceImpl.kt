package com.zalrebex.zangi.core.services.impl

/** The profile service under the name Conversation uses for display names. */
typealias ZangiProfileServiceImpl = ProfileService
