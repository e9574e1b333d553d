package com.zalrebex.zangi.core.services.impl

/** The synchronous server requests (HttpRequestService) under the name the registration screens use. */
typealias ZangiHTTPServices = HttpRequestService
