package com.zalrebex.zangi.core.services

import com.zalrebex.zangi.core.api2.ServerRequestApi

/** The registration and server-request service the engine hands out as registrationService. */
typealias RegistrationService = ServerRequestApi
