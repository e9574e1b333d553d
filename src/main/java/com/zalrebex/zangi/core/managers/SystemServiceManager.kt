package com.zalrebex.zangi.core.managers

import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.TelephonyManager
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sms.MsgNotification
import java.io.File
import java.util.Locale

/**
 * The Android system services the app uses, looked up on the application context, and the wake
 * locks it holds while a call or a push is handled.
 */
object SystemServiceManager {
    @JvmField
    val TAG: String = SystemServiceManager::class.java.simpleName

    /**
     * The one lock shared by acquirePowerLock and releasePowerLock; it is only touched inside
     * their synchronized bodies.
     */
    private var powerLock: PowerManager.WakeLock? = null

    /** The last chat message notification shown. */
    @JvmStatic
    var sMsgNotification: MsgNotification? = null

    /**
     * Fetched on every use, so each service below is looked up fresh on each call and never cached
     * here.
     */
    private val context: Context
        get() = MainApplication.getMainContext()

    /**
     * Each of these gives null if the system has no such service; getAudioManager alone casts
     * without allowing null.
     */
    @JvmStatic
    val connectivityManager: ConnectivityManager?
        get() = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    @JvmStatic
    val powerManager: PowerManager?
        get() = context.getSystemService(Context.POWER_SERVICE) as PowerManager?

    @JvmStatic
    val telephonyManager: TelephonyManager?
        get() = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    @JvmStatic
    fun getNotificationManager(): NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?

    @JvmStatic
    fun getAudioManager(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @JvmStatic
    fun getSensorManager(): SensorManager? = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    @JvmStatic
    fun getVibratorManager(): Vibrator? = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    @JvmStatic
    fun isNetworkConnected(): Boolean = connectivityManager?.activeNetworkInfo?.isConnected == true

    /**
     * False, not an error, when the power service is missing.
     */
    @JvmStatic
    fun isDeviceScreenOn(): Boolean = powerManager?.isInteractive == true

    /**
     * With no engine instance the app counts as in the background.
     */
    @JvmStatic
    fun isAppInBackground(): Boolean = ZangiEngine.getInstance()?.isBackgroundMode ?: true

    /**
     * Cores times the top clock in kHz, the measure the call codec lists are picked by; a clock
     * the system does not report counts as 1 GHz.
     */
    @JvmStatic
    fun getComputingPower(): Int {
        // For example, 8 cores at 2,000,000 kHz give 16,000,000; with no readable clock, 8 cores
        // give 8,000,000.
        val maxFreq = try {
            File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq").readText().trim().toInt()
        } catch (e: Exception) {
            // A missing file or text that is not a number both land here.
            1000000
        }
        return Runtime.getRuntime().availableProcessors() * maxFreq
    }

    /** Returns a context whose resources use the given language. */
    @JvmStatic
    fun setLocale(base: Context, languageCode: String): Context {
        val locale = Locale(languageCode)
        // This changes the default locale for the whole process, not just the returned context.
        Locale.setDefault(locale)
        // A copy, so the base context's configuration is left as it was.
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }

    /**
     * The lock is not kept, so it cannot be released early; it ends only when the timeout runs
     * out.
     */
    @JvmStatic
    fun acquirePartialWakeLock(timeout: Long) {
        powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:partial")?.acquire(timeout)
    }

    /**
     * Turns the screen on as well as keeping it on until the timeout; this lock is not kept
     * either.
     */
    @JvmStatic
    fun acquireFullWakeLock(timeout: Long) {
        @Suppress("DEPRECATION")
        powerManager?.newWakeLock(PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "zangi:full")
            ?.acquire(timeout)
    }

    /** Holds the CPU awake until releasePowerLock; one lock at a time. */
    @JvmStatic
    @Synchronized
    fun acquirePowerLock() {
        // An already held lock is kept as it is; a second call neither stacks nor extends it.
        if (powerLock?.isHeld == true) return
        powerLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:power")?.also { it.acquire() }
    }

    @JvmStatic
    @Synchronized
    fun acquirePowerLock(timeout: Long) {
        // A held lock's timeout is not extended; once a timed lock expires, isHeld is false and a
        // new lock replaces it.
        if (powerLock?.isHeld == true) return
        powerLock = powerManager?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:power")?.also { it.acquire(timeout) }
    }

    @JvmStatic
    @Synchronized
    fun releasePowerLock() {
        // Checked because releasing a lock that is no longer held, as after its timeout, throws.
        powerLock?.let { if (it.isHeld) it.release() }
        // Cleared even if the lock had already expired, so the next acquire makes a new one.
        powerLock = null
    }
}
