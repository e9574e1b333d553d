/*
 * Gson type token that fixes VirtualNetworkErrorMSG as the target type when parsing.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.VirtualNetworkErrorMSG
import com.google.gson.reflect.TypeToken

class VirtualNetworkErrorMsgToken : TypeToken<VirtualNetworkErrorMSG>()
