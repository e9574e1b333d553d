/*
 * Gson type token that fixes VirtualNetwork as the target type when parsing.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.model.http.VirtualNetwork
import com.google.gson.reflect.TypeToken

class VirtualNetworkToken : TypeToken<VirtualNetwork>()
