/*
 * Contract for a startable signaling connection. It exposes readiness and connection state,
 * switches for reconnect, auto-reconnect and low bandwidth, an exchangeable manager, and packet
 * and connection times.
 */
package com.zalrebex.zangi.core.api2

import com.zalrebex.zangi.core.managers.ISignalingManager

interface SignalingService : Startable {

    val isReady: Boolean

    val isRunning: Boolean

    fun setDebugMode(enabled: Boolean)

    val isConnected: Boolean

    fun reconnect()

    fun setAutoReconnect(value: Boolean)

    fun setLowBandwidth(value: Boolean)

    fun getSignalingManager(): ISignalingManager?

    fun setSignalingManager(signalingManager: ISignalingManager?)

    fun getLastPacketTime(): Long

    fun getConnectionTime(): Long
}
