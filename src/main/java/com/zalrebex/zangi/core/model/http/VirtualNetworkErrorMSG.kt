/*
 * Pairs an error flag with its message, both required non-null constructor values.
 */
package com.zalrebex.zangi.core.model.http

class VirtualNetworkErrorMSG(var error: Boolean, var errorMessage: String)
