package com.zalrebex.zangi.core.endtoend.enums

/**
 * Result of storing a number's encryption subscription; the subscription store returns none yet.
 */
enum class CryptStatusInfo
