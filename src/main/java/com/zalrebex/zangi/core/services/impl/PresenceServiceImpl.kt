package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.core.api2.SignalingService
import com.zalrebex.zangi.core.managers.ISignalingManager
import com.zalrebex.zangi.core.wrapper.ZangiWrapper

/**
 * The signalling (presence) service the engine hands out: registration with the server runs in
 * CallSettings; this holds the manager that signalling events are reported to.
 */
object PresenceServiceImpl : SignalingService {
    private var signalingManager: ISignalingManager? = null
    private var running = false
    private var autoReconnect = true
    private var lowBandwidth = false
    private var debugMode = false
    private var connectionTime = 0L

    override val isReady: Boolean
        get() = running && isConnected

    override val isRunning: Boolean
        get() = running

    override val isConnected: Boolean
        get() = CallSettings.isConnected()

    override fun start(): Boolean {
        running = true
        connectionTime = System.currentTimeMillis()
        return CallSettings.startRegistrationService()
    }

    override fun stop(): Boolean {
        running = false
        return CallSettings.stopRegistrationService()
    }

    override fun setDebugMode(enabled: Boolean) {
        debugMode = enabled
    }

    override fun reconnect() {
        connectionTime = System.currentTimeMillis()
        CallSettings.startRegistration()
    }

    override fun setAutoReconnect(value: Boolean) {
        autoReconnect = value
    }

    override fun setLowBandwidth(value: Boolean) {
        lowBandwidth = value
    }

    override fun getSignalingManager(): ISignalingManager? = signalingManager

    override fun setSignalingManager(signalingManager: ISignalingManager?) {
        this.signalingManager = signalingManager
    }

    override fun getLastPacketTime(): Long = ZangiWrapper.getLastPacketTime()

    override fun getConnectionTime(): Long = connectionTime

    /** Drops the registration and starts it again, as after a call service reset. */
    fun reset() {
        CallSettings.stopRegistrationService()
        if (running) {
            reconnect()
        }
    }
}
