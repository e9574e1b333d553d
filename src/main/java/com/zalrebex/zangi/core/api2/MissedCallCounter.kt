package com.zalrebex.zangi.core.api2

/** The missed-call count is the badge count BadgeManager keeps. */
typealias MissedCallCounter = BadgeManager
