/*
 * Jackson type token for reading a JSON array into a List<ContactMessageInfo>.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.fasterxml.jackson.core.type.TypeReference

class ContactMessageInfoTypeReference
internal constructor() : TypeReference<List<ContactMessageInfo>>()
