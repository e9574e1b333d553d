package com.zalrebex.zangi.core.services.impl

/** The conversation store the engine hands out as transportService. */
typealias ConversationService = ZangiDatabase
