/*
 * Jackson type token for reading JSON into one SystemMessageInfo object.
 */
package com.zalrebex.zangi.core.model.sms

import com.zalrebex.zangi.core.model.sms.info.SystemMessageInfo
import com.fasterxml.jackson.core.type.TypeReference

class SystemMessageInfoTypeReference
internal constructor() : TypeReference<SystemMessageInfo>()
