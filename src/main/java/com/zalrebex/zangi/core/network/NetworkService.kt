package com.zalrebex.zangi.core.network

import com.zalrebex.zangi.core.api2.AccountInfo

/** The network state service the engine hands out as networkService. */
typealias NetworkService = AccountInfo
