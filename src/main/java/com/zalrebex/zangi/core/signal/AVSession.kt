package com.zalrebex.zangi.core.signal

/** The call session class under the name the recent calls screen uses. */
typealias AVSession = AvSession
