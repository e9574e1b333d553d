/*
 * Jackson type token for reading JSON into a ZangiFileInfo object.
 */
package com.zalrebex.zangi.core.model.sms

import com.fasterxml.jackson.core.type.TypeReference

class ZangiFileInfoTypeReference
internal constructor() : TypeReference<ZangiFileInfo>()
