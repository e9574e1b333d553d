/*
 * Pairs a possibly null contact with a fixed description string.
 */
package com.zalrebex.zangi.screens.utils

import com.zalrebex.zangi.core.model.contact.ZangiContact

class ContactDescription(val contact: ZangiContact?, val description: String)
