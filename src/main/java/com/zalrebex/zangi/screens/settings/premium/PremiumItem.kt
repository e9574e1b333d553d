package com.zalrebex.zangi.screens.settings.premium

/**
 * One subscription the user holds, as a card on the "my subscriptions" screen shows it.
 */
class PremiumItem(val title: String, val price: String, val period: String, val description: String)
