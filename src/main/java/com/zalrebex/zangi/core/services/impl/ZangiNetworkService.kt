/*
 * Keeps the singleton's view of the active network type and local IPv4 address, and reacts when
 * Android reports a connectivity change. start seeds that state and registers a receiver. Each
 * broadcast starts a thread that restarts a delay timer, so a burst of broadcasts leads to one
 * processConnectivityChange run on the timer thread. That run compares the new type and address
 * with the saved ones, then posts notifications, signaling events and a reachability code. stop
 * only cleans up after start has set the started flag; otherwise it returns false.
 */
package com.zalrebex.zangi.core.services.impl

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.api2.AccountInfo
import com.zalrebex.zangi.core.events.NetworkEventType
import com.zalrebex.zangi.core.events.ZangiNetworkChangeEventArgs
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NetworkUtils
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.utils.SafeTimer
import com.zalrebex.zangi.core.wrapper.ZangiWrapper
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.TimerTask

@SuppressLint("StaticFieldLeak")
object ZangiNetworkService : EngineServiceBase(), AccountInfo {
    /**
     * Only rescheduleNetworkCheck synchronizes on this object; the saved address and type are read
     * and written without it.
     */
    private val lock = Any()

    private var changeTimer: SafeTimer? = null
    private var changeTimerTask: TimerTask? = null
    private val TAG = ZangiNetworkService::class.java.canonicalName
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * Time from the most recent broadcast to processing. Broadcasts at 0 ms and 1000 ms cancel and
     * reschedule, giving a single check at 2500 ms.
     */
    private var changeDelayMillis = 1500L

    private var started = false
    private var receiverRegistered = false
    private var lastIpAddress: String? = null
    /**
     * -1 means no connected network is known. It starts that way and is reset to -1 whenever a
     * check finds no connection; getCount returns it as is.
     */
    private var lastNetworkType: Int = -1

    /**
     * Computes the IPv4 address on demand only while the saved value is null. Otherwise it returns
     * the saved value that start or processConnectivityChange last stored.
     */
    override fun getStatusText(): String? {
        if (lastIpAddress == null)
            lastIpAddress = getLocalIpAddress(false)
        return lastIpAddress
    }

    override fun getCount(): Int = lastNetworkType

    /**
     * Collects one address of the requested family per interface that is up, then returns the
     * first one that is not loopback (and, for IPv6, not link-local). It returns null when nothing
     * matches or any exception is thrown.
     */
    fun getLocalIpAddress(useIPv6: Boolean): String? {
        try {
            val map = HashMap<String, InetAddress>()
            val en = NetworkInterface.getNetworkInterfaces()
            while (en.hasMoreElements()) {
                val nif = en.nextElement()
                if (!nif.isUp) {
                    continue
                }

                val enumIpAddr = nif.inetAddresses

                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    Logger.debug(TAG, inetAddress.hostAddress)
                    if (inetAddress is Inet4Address && !useIPv6
                            || inetAddress is Inet6Address && useIPv6) {
                        // The map is keyed by interface name, so only the last matching address of
                        // each interface is kept. HashMap iteration order then decides which
                        // interface wins.
                        map[nif.name] = inetAddress
                    }
                }
            }

            if (map.size > 0) {
                for ((_, value) in map) {
                    if (value.isLoopbackAddress) {
                        continue
                    }
                    if (useIPv6) {
                        val ipv6 = value as Inet6Address
                        if (ipv6.isLinkLocalAddress) {
                            continue
                        }
                    }
                    return value.hostAddress
                }
                // When every candidate was filtered out, the first map entry's address is returned
                // anyway, even if it is loopback.
                val interfName = map.keys.iterator().next()
                return map[interfName]!!.hostAddress
            }
        } catch (e: Exception) {
            Logger.error(TAG, e.toString())
        }

        return null
    }

    override fun start(): Boolean {
        Logger.debug(TAG, "Starting...")

        // The state is seeded from the current active network, so the first broadcast compares
        // against real values instead of -1 and null. A second start while the receiver exists
        // only sets the started flag.
        if (networkReceiver == null) {
            val conManager = SystemServiceManager.connectivityManager
            if (conManager != null) {
                val netInfo = conManager.activeNetworkInfo
                if (netInfo != null && netInfo.isAvailable && netInfo.isConnected) {
                    lastNetworkType = netInfo.type
                    lastIpAddress = this.getLocalIpAddress(false)
                }
            }
            val intfilter = IntentFilter()
            intfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            networkReceiver = NetworkReceiver()
            context.registerReceiver(networkReceiver, intfilter)
            receiverRegistered = true
        }

        started = true

        return true
    }

    override fun stop(): Boolean {
        Logger.debug(TAG, "Stopping...")
        if (!started) {
            Logger.warning(TAG, "Not started...")
            return false
        }

        // The pending check is cancelled before the receiver is removed, so no delayed processing
        // runs after stop.
        changeTimer?.let {
            it.cancel()
            it.purge()
            changeTimer = null
        }

        changeTimerTask?.let {
            it.cancel()
            changeTimerTask = null
        }

        networkReceiver?.let {
            val ctx = MainApplication.getMainContext()
            // The receiver is unregistered only when the main context is available and
            // registration was recorded. The reference is cleared either way.
            if (ctx != null) {
                if (receiverRegistered) {
                    ctx.unregisterReceiver(it)
                    receiverRegistered = false
                }
            }
            networkReceiver = null
        }

        started = false

        return true
    }

    // Restarts the delay timer on every broadcast, so only the last change within the delay is processed
    private fun rescheduleNetworkCheck(context: Context, intent: Intent) {
        // Each broadcast arrives on its own thread. Without the lock, two threads could each
        // create a timer, and the one that was overwritten would still fire later.
        synchronized(this.lock) {
            changeTimer?.apply {
                cancel()
                purge()

                changeTimer = null
                changeTimerTask?.cancel()
                changeTimerTask = null
            }

            // A new timer and task are built on every broadcast, so the delay always counts from
            // the latest broadcast and carries that broadcast's intent.
            changeTimer = SafeTimer("Network change timer")
            changeTimerTask = createNetworkChangeTask(context, intent)
            this.changeTimer?.schedule(changeTimerTask, changeDelayMillis)
        }
    }

    private fun createNetworkChangeTask(context: Context, intent: Intent): TimerTask {
        return NetworkChangeTimerTask(context, intent)
    }

    private class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The lock wait and timer setup run on a new thread rather than inside onReceive
            // itself.
            Thread {
                rescheduleNetworkCheck(context, intent)
            }.start()
        }
    }

    /**
     * When connected, a reconnect is signalled in two cases: the network type changed and an IPv4
     * address is found, or the type is the same and the address differs from the saved one. For
     * example, switching network type with a saved address posts INTERNET_CONECTED and stores the
     * new address.
     */
    private fun processConnectivityChange(context: Context, intent: Intent) {
        val action = intent.action
        Logger.debug(TAG, "NetworkService::BroadcastReceiver($action)")
        val cxm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val engine = ZangiEngine.getInstance()
        val continueSaved = engine.profileService.getBoolean("continue", false)
        val netInfo = cxm.activeNetworkInfo

        if (netInfo != null && netInfo.isAvailable && netInfo.isConnected) {
            Logger.info(TAG, netInfo.toString())
            var needReconect = false
            if (lastNetworkType != netInfo.type) {
                Logger.info(TAG, "RECONNECT network type changed " + lastNetworkType + ",  lastNetworkType = "
                        + netInfo.type)
                lastNetworkType = netInfo.type
                val ip = this.getLocalIpAddress(false)

                // If the type changed but no IPv4 address is found, the new type is kept along
                // with the old address. A later broadcast with the same type then goes to the
                // address comparison.
                if (ip != null) {
                    needReconect = true

                    // No reconnect is signalled when no address was saved before and the stored
                    // "continue" preference is true. The new address is still saved.
                    if (lastIpAddress == null && continueSaved) {
                        needReconect = false
                    }
                    if (needReconect) {
                        NotificationCenter.postNotification(NotificationCenter.NotificationId.INTERNET_CONECTED, intent)
                        engine.presenceService.getSignalingManager()?.actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs(NetworkEventType.INTERNET_CONECTED))
                    }
                    lastIpAddress = ip
                }
            } else {
                val ip = this.getLocalIpAddress(false)
                if (ip != null) {
                    if (lastIpAddress == null || lastIpAddress != ip) {
                        needReconect = true
                        val s = String.format("RECONNECT ip changed %s->%s type=%d", "lastIpAddress = $lastIpAddress", ip, netInfo.type)
                        Logger.info(TAG, s)

                        if (lastIpAddress == null && continueSaved) {
                            needReconect = false
                        }
                        if (needReconect) {
                            NotificationCenter.postNotification(NotificationCenter.NotificationId.INTERNET_CONECTED, intent)
                            engine.presenceService.getSignalingManager()?.actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs(NetworkEventType.INTERNET_CONECTED))
                        }
                        lastIpAddress = ip
                    }
                }
            }

            // The reachability code is forwarded on every connected check, whether or not a
            // reconnect was signalled. The state is asserted to be non-null.
            val state = NetworkUtils.getReachabilityState()
            ZangiWrapper.onNetChange(state!!.code)
        } else {
            Logger.info(TAG, "NONE")
            // Clearing both fields makes the next connected check count as a type change.
            lastIpAddress = null
            lastNetworkType = -1

            val state = NetworkUtils.getReachabilityState()
            ZangiWrapper.onNetChange(state!!.code)
            NotificationCenter.postNotification(NotificationCenter.NotificationId.INTERNET_CONECTION_FAILED, intent)
            engine.presenceService.getSignalingManager()?.actionNetworkChangeEventArgs(ZangiNetworkChangeEventArgs(NetworkEventType.INTERNET_CONECTION_FAILED))
        }
    }

    /**
     * Asks the system directly instead of using the saved type or address.
     */
    override fun isActive(): Boolean {
        return SystemServiceManager.isNetworkConnected()
    }

    /**
     * Runs on the timer thread after the delay, processing the intent from the broadcast that
     * scheduled it.
     */
    class NetworkChangeTimerTask internal constructor(private val context: Context, private val intent: Intent) : TimerTask() {
        override fun run() {
            Logger.info(ZangiNetworkService::class.java.canonicalName, "getNetworkChangeTimerTask() run()")

            processConnectivityChange(context, intent)
        }
    }
}
