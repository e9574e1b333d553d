/*
 * Keeps the app registered with the server using two threads that share this object's state.
 * ConnectionWatchdog checks the connection every second for as long as registrationThread is set,
 * and calls startRegistration when the connection is down. In the background it ends the task 90 s
 * after backgroundTime unless a call is active. startRegistration sets the registering flag and
 * starts RegistrationLoop. That loop retries through wrapper.reconnect or applyConfiguration, then
 * waits on this object's monitor until tcpDeadline passes or onTcpConnected,
 * onRegistrationConnected, onRegistrationFailed or unregister calls notify. The first
 * startRegistration call only starts the watchdog, and the watchdog's next pass calls it again to
 * start the loop.
 */
package com.zalrebex.zangi.core.services.impl

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api.ApiMethod
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.Constants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.PreferenceKeys
import com.zalrebex.zangi.core.utils.UserProfileHelper
import com.zalrebex.zangi.core.wrapper.AppWrapper
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object CallSettings {
    private val tag: String = CallSettings::class.java.canonicalName
    /**
     * selectPort rotates through this list; because portIndex starts at 1, the first rotation
     * wraps to index 0 and picks 5223.
     */
    private val ports = listOf(5223, 443)

    /**
     * Guards creating and clearing loopThread, so startRegistration and a finishing loop never
     * both leave a RegistrationLoop thread unstarted or start two at once.
     */
    private val lock = Any()
    /**
     * True while RegistrationLoop should keep retrying; canRegister without network, the loop
     * without network, and the connected and failed callbacks clear it.
     */
    private val registering = AtomicBoolean(false)

    /**
     * Start of the current background period, or 0 while in the foreground; the watchdog and
     * onNetworkChange compare it against a 90 000 ms window.
     */
    private val backgroundTime = AtomicLong(System.currentTimeMillis())
    /**
     * A non-null value keeps ConnectionWatchdog looping; unregister sets it to null, and the
     * watchdog ends at its next loop check.
     */
    private val registrationThread = AtomicReference<ConnectionWatchdog?>()
    private val loopThread = AtomicReference<Thread?>()
    /**
     * Acts only on a real change: entering the background restarts the 90 s window and posts
     * BECOME_BACKGROUND; entering the foreground clears the timer and registers if the connection
     * is down.
     */
    var isBackground = true
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    Logger.info(tag, "Application went to background")
                    resetBackgroundTime()
                    NotificationCenter.postNotification(NotificationCenter.NotificationId.BECOME_BACKGROUND, null)
                } else {
                    Logger.info(tag, "Application went to foreground")
                    backgroundTime.set(0L)
                    if (!isConnected()) {
                        startRegistration()
                    }
                }
            }
        }
    /**
     * Time the current round of attempts began, 0 when no round is open; onTcpConnected measures
     * the connect duration from it.
     */
    private var tcpStartTime = 0L
    /**
     * Earliest time RegistrationLoop may make the next attempt; 0 means attempt at once.
     */
    private var tcpDeadline = 0L
    private var abcPort = false
    /**
     * Index of the last port used; portIndexRotate advances it before each pick.
     */
    private var portIndex = 1
    /**
     * Result of wrapper.startEngine; while true, the loop only reconnects on a new port, and once
     * false it reapplies the whole configuration.
     */
    private var registrationActive = false

    /** Sets [registrationActive]; false makes the next attempt reapply the full configuration. */
    fun setActive(active: Boolean) {
        registrationActive = active
    }

    private val wrapper = AppWrapper()

    /**
     * Without network it clears registering and posts a disconnected status; with network it
     * allows a start only when no attempt is already flagged.
     */
    private fun canRegister(): Boolean {
        return if (!SystemServiceManager.isNetworkConnected()) {
            Logger.info(tag, "Don't have internet connection")
            registering.set(false)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED, false)
            false
        } else {
            !registering.get()
        }
    }

    private fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * Wraps at the list size, so with two ports the index goes 1 → 0 → 1.
     */
    private fun portIndexRotate() {
        portIndex++
        if (portIndex >= ports.size) portIndex = 0
    }

    // Port 80 when forced, otherwise the next port of the list in turn
    private fun selectPort(): Int {
        val port: Int
        if (abcPort) {
            port = 80
            Logger.info(tag, "port = ABC Port 80")
        } else {
            // Holds the object monitor so that concurrent callers advance portIndex one at a time.
            port = synchronized(this) {
                portIndexRotate()
                Logger.info(tag, "port = ${ports[portIndex]}")
                ports[portIndex]
            }
        }
        return port
    }

    /**
     * Reads the identity settings and the two user flags, takes the next port, and starts the
     * engine; the success result goes to registrationActive.
     */
    private fun applyConfiguration() {
        val sipServer = ZangiEngine.getInstance().configurationService.getString("SIP_HOST.com.beint.zangi.core.c.b", "")
        val username = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
        val password = ZangiEngine.getInstance().configurationService.getString("IDENTITY_PASSWORD.com.beint.zangi.core.c.b", PreferenceKeys.UNSET_VALUE)
        // On first use, generates a random UDID and persists it, so later calls send the same one.
        val deviceUdid = ZangiEngine.getInstance().configurationService.getString("PHONE_UDID.com.beint.zangi.core.c.b", null) ?: UUID.randomUUID().toString().also {
            ZangiEngine.getInstance().configurationService.setString("PHONE_UDID.com.beint.zangi.core.c.b", it, true)
        }
        val orientation = ZangiEngine.getInstance().configurationService.getOrientation()
        val statusBarHeight = ZangiEngine.getInstance().configurationService.getStatusBarHeight()

        ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null)
        // Overwrites the stored host with the server URL on every call, before the next line reads
        // it back.
        ZangiEngine.getInstance().configurationService.setString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(ApiMethod.SERVER.ordinal), true)
        val rtmtHost = ZangiEngine.getInstance().configurationService.getString("RTMP_HOST_v330.com.beint.zangi.core.c.b", ZangiWrapper.getUrlByType(0))
        // A value held by the transport service wins; otherwise the stored configuration value
        // applies, defaulting to Constants.emojiEnabled.
        val joinPush = ZangiEngine.getInstance().transportService.getBooleanSetting(Constants.JOIN_PUSH, ZangiEngine.getInstance().configurationService.getBoolean(Constants.JOIN_PUSH, Constants.emojiEnabled))
        val showOnlineStatus = ZangiEngine.getInstance().transportService.getBooleanSetting("SHOW_ONLINE_STATUS",
                ZangiEngine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true))

        registrationActive = wrapper.startEngine(rtmtHost, selectPort(), deviceUdid, sipServer, username, password, orientation, statusBarHeight,
                showOnlineStatus, joinPush, isBackground)
    }

    /**
     * Returns the shared flag itself, not a copy of its value, so RegistrationLoop reads and
     * clears the same instance.
     */
    fun getRegistering(): AtomicBoolean {
        return registering
    }

    /**
     * Acknowledgements for incoming messages are held back while a registration attempt is in
     * flight.
     */
    fun isAckDisabled(): Boolean = isRegistrationRunning()

    /**
     * Reports whether the watchdog is registered, not whether a RegistrationLoop thread exists.
     */
    fun isRegistrationRunning(): Boolean {
        return registrationThread.get() !== null
    }

    fun startRegistration() {
        val username = UserProfileHelper.getUsername()
        // True when no username is stored or it is empty; combined with an empty display nickname,
        // this stops registration entirely.
        val isRegistered = username == null || username == ""
        if (isRegistered && UserProfileHelper.getDisplayNickName() == "") {
            stopRegistrationService()
            return
        }
        // Only starts the watchdog here; its next pass calls back in when the connection is down,
        // and that call continues past this check.
        if (!isRegistrationRunning()) {
            startRegistrationService()
            return
        }
        if (!canRegister()) {
            return
        }
        // Set before the thread starts, so the loop's while condition holds on entry.
        registering.set(true)
        synchronized(lock) {
            // When a loop already exists, it picks up the flag; a loop that has just left its
            // while re-launches itself under the same lock.
            if (loopThread.get() == null) {
                loopThread.set(Thread(RegistrationLoop))
                loopThread.get()?.start()
            }
        }
    }

    fun resetBackgroundTime() {
        Logger.info(tag, "Restart background time")
        backgroundTime.set(currentTimeMillis())
    }

    /**
     * Idempotent: a second call leaves the running watchdog in place; it always returns true.
     */
    fun startRegistrationService(): Boolean {
        Logger.info(tag, "RegistrationService starting...")
        if (registrationThread.get() === null) {
            Logger.info(tag, "registrationThread start")
            registrationThread.set(ConnectionWatchdog())
            registrationThread.get()!!.start()
        }
        Logger.info(tag, "RegistrationService started")
        return true
    }

    fun stopRegistrationService(): Boolean {
        Logger.info(tag, "RegistrationService start stop ...")
        // force clears registrationActive and stops ZangiWrapper, so the next start reapplies the
        // full configuration.
        unregister(force = true)
        Logger.info(tag, "RegistrationService finish stop ...")
        return true
    }

    fun onTcpConnected() {
        Logger.info(tag, "TCP connected")
        // When tcpStartTime is still 0, this difference is the whole clock value, which is above
        // 8000 and gives the 40 s delay.
        val tcpTime = currentTimeMillis() - tcpStartTime
        // Moves the loop's next attempt out by the connect duration; for example, a 4000 ms
        // connect sets the deadline to now + 8000 ms.
        tcpDeadline = currentTimeMillis() + computeRetryDelay(tcpTime)

        // Wakes RegistrationLoop from its wait so it recomputes its delay against the new
        // deadline; notify needs the monitor to be held.
        synchronized(this) {
            (this as Object).notify()
        }
    }

    fun onNetworkChange() {
        Logger.info(tag, "App wake up from network change")
        if (isBackground) {
            // Registers only within 90 000 ms of the start of the background period; in the
            // foreground it always registers.
            if (currentTimeMillis() - backgroundTime.get() <= 90000L) {
                Logger.info(tag, "Register from network change")
                startRegistration()
            } else {
                Logger.info(tag, "Not register from network change, current time = ${currentTimeMillis()} , background time = $backgroundTime")
            }
        } else {
            startRegistration()
        }
    }

    fun onPushWakeUp() {
        Logger.info(tag, "App wake up from push")
        // Restarts the background window, so the watchdog does not end the background task at
        // once.
        resetBackgroundTime()
        startRegistration()
    }

    private fun lastPacketTime(): Long = ZangiWrapper.getLastPacketTime()

    fun isConnected(): Boolean {
        // All four must hold: the wrapper reports above 0, a packet has arrived, it is under 120
        // 000 ms old, and the network is up; a last packet 130 s ago counts as disconnected.
        return ZangiWrapper.isConnected() > 0 && lastPacketTime() > 0 && (currentTimeMillis() - lastPacketTime() < 2 * 60 * 1000) &&
                SystemServiceManager.isNetworkConnected()
    }

    /**
     * registering is left unchanged, so a loop woken by the notify below keeps retrying while that
     * flag is set.
     */
    private fun unregister(force: Boolean): Boolean {
        Logger.info(tag, "unregister starting ...")
        if (registrationThread.get() !== null) {
            registrationThread.set(null)
            Logger.info(tag, "registrationThread destroyed")
        }

        wrapper.unRegister(force)

        // A non-forced unregister keeps registrationActive, so a later round only reconnects.
        if (force) {
            Logger.info(tag, "Destroyed all RegistrationService")
            registrationActive = false
            ZangiWrapper.stop()
        }

        synchronized(this) {
            (this as Object).notify()
        }
        Logger.info(tag, "unregister finished")
        return true
    }

    /**
     * Polls once a second for as long as registrationThread is set, posting a disconnected status
     * and starting registration whenever isConnected is false.
     */
    class ConnectionWatchdog : Thread() {
        override fun run() {
            super.run()
            while (isRegistrationRunning()) {
                if (!isConnected()) {
                    Logger.info(tag, "isConnected -> ${isConnected()}")
                    Logger.info(tag, "isOnBackground -> ${isBackground}")
                    NotificationCenter.postNotification(NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED, false)
                }

                if (isBackground) {
                    if (currentTimeMillis() - getBackgroundTime().get() > (90 * 1000)) {
                        // An active call restarts the 90 s window instead of ending the background
                        // task.
                        if (AvSession.getSessionCount() > 0) {
                            Logger.info(tag, "has call")
                            resetBackgroundTime()
                        } else {
                            Logger.info(tag, "BackgroundTask finish")
                            // Clears registrationThread, so this loop ends after its sleep; the
                            // engine itself is not stopped.
                            unregister(false)
                            NotificationCenter.postNotification(NotificationCenter.NotificationId.BACKGROUND_TASK_FINISH, null)
                        }
                    } else {
                        if (!isConnected()) {
                            Logger.info(tag, "Trying to register in background")
                            startRegistration()
                        }
                    }
                } else {
                    if (!isConnected()) {
                        Logger.info(tag, "Trying to register")
                        startRegistration()
                    }
                }

                Thread.sleep(1000)
            }
        }

    }

    // Retries registration while registering is set, waiting until the TCP deadline or a notify
    object RegistrationLoop : Runnable {
        override fun run() {
            while (getRegistering().get()) {
                // Clearing the flag makes the while condition fail, and the loop exits.
                if (!SystemServiceManager.isNetworkConnected()) {
                    getRegistering().set(false)
                    continue
                }

                if (getRegistering().get()) {
                    // Attempts at once when no deadline is set, and otherwise only after the
                    // deadline has passed.
                    if (getTcpDeadline() == 0L || currentTimeMillis() >= getTcpDeadline()) {
                        // Recorded once per round and kept across retries until the connected or
                        // failed callback resets it, so onTcpConnected measures from the first
                        // attempt.
                        if (getTcpStartTime() == 0L) {
                            setTcpStartTime(currentTimeMillis())
                        }

                        if (registrationActive) {
                            wrapper.reconnect(selectPort())
                        } else {
                            applyConfiguration()
                        }
                        // Allows at least 8 s before the next attempt unless onTcpConnected moves
                        // the deadline.
                        setTcpDeadline(currentTimeMillis() + 8000L)
                    }

                    NotificationCenter.postNotification(NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED, false)

                    // For a deadline 40 000 ms away, it waits 40 000 ms; if only 1200 ms remain,
                    // it is under 3000 and it waits 8000 ms.
                    var delay = getTcpDeadline() - currentTimeMillis()
                    if (delay < 3000L) {
                        delay = 8000L
                    }

                    // wait releases the monitor, so the callbacks can enter it and end the wait
                    // early with notify.
                    synchronized(CallSettings) {
                        (CallSettings as Object).wait(delay)
                    }
                }
            }
            // Clearing under the lock pairs with the check in startRegistration: that check either
            // sees this thread still set or sees null and starts a new one.
            synchronized(lock) {
                loopThread.set(null)
                // A registration started after the loop ended gets a new loop thread here.
                if (getRegistering().get()) {
                    loopThread.set(Thread(RegistrationLoop))
                    loopThread.get()?.start()
                }
            }
        }

    }

    fun setTcpStartTime(value: Long) {
        this.tcpStartTime = value
    }


    fun setTcpDeadline(value: Long) {
        this.tcpDeadline = value
    }

    fun getTcpStartTime(): Long = tcpStartTime

    /**
     * Clears the flag and both times, then wakes the loop so it exits at its while check.
     */
    fun onRegistrationConnected() {
        Logger.info(tag, "Registration connected")
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED, true)
        registering.set(false)
        tcpStartTime = 0L
        tcpDeadline = 0L
        synchronized(this) {
            (this as Object).notify()
        }
    }

    /**
     * The loop exits as it does on success; the watchdog starts a new round on a later pass if the
     * connection is still down.
     */
    fun onRegistrationFailed() {
        Logger.info(tag, "Registration faild")
        NotificationCenter.postNotification(NotificationCenter.NotificationId.CONNECTION_STATUS_CHANGED, false)
        registering.set(false)
        tcpStartTime = 0L
        tcpDeadline = 0L
        synchronized(this) {
            (this as Object).notify()
        }
    }

    fun getTcpDeadline(): Long = tcpDeadline

    fun getBackgroundTime(): AtomicLong = backgroundTime

    // Longer TCP connect times give a longer wait before the next attempt
    fun computeRetryDelay(tcpTime: Long): Long {
        // Boundaries are exclusive: 5000 ms gives 8000, 1500 ms gives 3000 and 8001 ms gives
        // 40000.
        Logger.info(tag, "TCP connection duration = $tcpTime")
        return if (tcpTime > 8000) {
            40000
        } else if (tcpTime > 5000) {
            32000
        } else if (tcpTime > 3000) {
            8000
        } else if (tcpTime > 1500) {
            6000
        } else {
            3000
        }
    }
}
