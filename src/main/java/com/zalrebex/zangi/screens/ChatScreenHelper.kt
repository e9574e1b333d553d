/*
 * Detects a raise-to-ear gesture from motion and proximity sensors to drive voice messages
 * hands-free. startRaiseToEar registers the proximity sensor plus either the raw accelerometer or
 * the gravity and linear-acceleration pair, and onSensorChanged feeds each reading into a small
 * state machine that recognizes a lift of the phone. If a near proximity reading arrives within
 * one second of a lift while the phone is held upright, handleNear sends playing audio to the
 * earpiece or starts a recording. A later far reading goes to handleFar, which pauses playback or
 * stops the recording. The presenter listener and selection provider are stored before the sensors
 * are registered, which the handlers need because they dereference the provider with !!.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.telephony.PhoneStateListener
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.callbacks.SelectionProvider
import com.zalrebex.zangi.callbacks.ViewStateListener
import com.zalrebex.zangi.core.managers.SystemServiceManager
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.core.utils.ForegroundTracker
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.navigation.VoiceMessageManager
import com.zalrebex.zangi.utils.AppUtils

class ChatScreenHelper : SensorEventListener {
    /**
     * Stays null when the sensor service is unavailable; then every sensor field stays null too,
     * so startRaiseToEar and stopRaiseToEar return before any sensorManager!! is reached.
     */
    private var sensorManager: SensorManager? = null
    private var accelerometerSensor: Sensor? = null
    private var proximitySensor: Sensor? = null
    /**
     * The gravity and linear-acceleration pair is an alternative source to the raw accelerometer;
     * when both sources exist all three are registered and write into the same vectors.
     */
    private var linearAccelSensor: Sensor? = null
    private var gravitySensor: Sensor? = null

    /**
     * True between a completed startRaiseToEar and stopRaiseToEar; it prevents registering the
     * listeners twice.
     */
    private var isListening = false
    /**
     * Set whenever handleNear has taken over audio, recording or the wake lock, including the
     * active-AvSession case; handleFar clears it, and stopRaiseToEar does nothing while it is set.
     */
    private var isRecordingActive = false
    /**
     * Starts at 0 and is only overwritten when it holds -100, so proximityChanged latches true on
     * the first reading that differs from 0.
     */
    private var lastProximityValue = 0f
    private var proximityChanged = false

    /**
     * Created with a 20-minute timeout on every acquire (20 * 60 * 1000 = 1,200,000 ms).
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null
    private var vibrator: Vibrator? = null
    private var presenterListener: ViewStateListener? = null
    private var chatRecordStateListener: SelectionProvider? = null

    private var isNear = false
    private var lastAccelTimestamp = 0L
    /**
     * Counts strong negative dot-product samples after a completed lift phase; reaching 6
     * completes the gesture, freezes the state machine and arms handleNear for one second.
     */
    private var raiseStage = 0
    /**
     * Samples only count when they share a sign with the previous one.
     */
    private var previousDotProduct = 0f

    /**
     * farCount counts strong positive samples taken while not near, capped at 6; stableCount
     * counts weak samples and forces a reset at 10.
     */
    private var farCount = 0
    private var stableCount = 0
    private var nearSinceMillis = 0L
    /**
     * Upright-pose flag recomputed on each motion sample; handleNear needs it together with
     * raiseStage 6.
     */
    private var isRaised = false

    private val gravity = FloatArray(3)
    private val smoothedAcceleration = FloatArray(3)
    private val linearAcceleration = FloatArray(3)

    private var isPendingNear = false
    private var isPendingFar = false

    /**
     * Only NONE is compared here; the sensor path starts or stops a recording only while the
     * selection provider reports NONE.
     */
    enum class RecordState {
        LOCK, PROCESS, NONE
    }

    enum class RecordTrigger {
        SENSOR, CLICK, NONE
    }

    /**
     * The wake lock and vibrator are obtained even when no sensor manager exists; in that case the
     * sensor lookup is skipped.
     */
    init {
        val powerManager = SystemServiceManager.powerManager
        proximityWakeLock = powerManager?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "proximity")
        vibrator = SystemServiceManager.getVibratorManager()
        sensorManager = SystemServiceManager.getSensorManager()
        if (sensorManager != null) setupSensors()
    }

    /**
     * Optional motion sensors are unregistered only if present; callers have already checked that
     * proximitySensor is non-null.
     */
    private fun unregisterSensorListeners(listener: SensorEventListener) {
        linearAccelSensor?.let { sensorManager!!.unregisterListener(listener, it) }
        gravitySensor?.let { sensorManager!!.unregisterListener(listener, it) }
        accelerometerSensor?.let { sensorManager!!.unregisterListener(listener, it) }
        sensorManager!!.unregisterListener(listener, proximitySensor)
    }

    /**
     * Motion sensors use SENSOR_DELAY as a sampling period in microseconds, while proximity uses
     * the standard normal rate.
     */
    private fun registerSensorListeners(listener: SensorEventListener) {
        gravitySensor?.let { sensorManager!!.registerListener(listener, it, SENSOR_DELAY) }
        linearAccelSensor?.let { sensorManager!!.registerListener(listener, it, SENSOR_DELAY) }
        accelerometerSensor?.let { sensorManager!!.registerListener(listener, it, SENSOR_DELAY) }
        sensorManager!!.registerListener(listener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun stopRaiseToEar() {
        // Uses the same sensor check as startRaiseToEar, so the !! calls in
        // unregisterSensorListeners are never reached without a sensor manager.
        if (!isListening || (accelerometerSensor == null && (gravitySensor == null || linearAccelSensor == null)) || proximitySensor == null) return

        // While a session is engaged the sensors stay registered, so a far reading can still end
        // it through handleFar.
        if (!isRecordingActive) {
            Logger.warning(TAG, "stopRaiseToEarSensors")
            isListening = false
            isRaised = false
            isNear = false
            isPendingNear = false
            isPendingFar = false
            unregisterSensorListeners(this)
            // The wake lock is released here only after proximity readings have changed at least
            // once.
            if (proximityChanged) proximityWakeLock?.let { if (it.isHeld) it.release() }
        }
    }

    private fun setupSensors() {
        initSensors()
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun isRecording(): Boolean {
        return isRecordingActive
    }

    /**
     * Gives a 50 ms buzz; any exception is logged and not rethrown.
     */
    fun vibrate() {
        try {
            if (vibrator != null) vibrator!!.vibrate(50L)
        } catch (e: Exception) {
            Logger.error(TAG,e.toString())
        }

    }

    /**
     * Each event updates one input. Motion events then run the gesture state machine, and every
     * event, motion or proximity, ends in the near/far dispatch.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        var delta = 0f
        val t: Double
        if (event.sensor == proximitySensor) {
            if (lastProximityValue == -100f) {
                lastProximityValue = event.values[0]
            } else {
                if (lastProximityValue != event.values[0]) {
                    proximityChanged = true
                }
            }
            // Until proximityChanged latches, isNear keeps its last value, which is false after
            // stop.
            if (proximityChanged) isNear = isNearDistance(event.values[0])
        } else if (event.sensor == accelerometerSensor) {
            // Low-pass filter separating gravity from the raw acceleration
            t = if (lastAccelTimestamp == 0L) 0.98 else {
                // The smoothing factor comes from the gap since the previous sample in seconds. A
                // 20 ms gap gives 1 / (1 + 0.02) ≈ 0.98, so about 2% of the new reading enters
                // gravity; the first sample uses 0.98 directly.
                1.0 / (1.0 + (event.timestamp - lastAccelTimestamp).toDouble() / 1e9)
            }
            lastAccelTimestamp = event.timestamp
            gravity[0] = (gravity[0]*t+ (1 - t)*event.values[0]).toFloat()
            gravity[1] = (gravity[1]*t + (1 - t)*event.values[1]).toFloat()
            gravity[2] = (gravity[2]*t + (1 - t)*event.values[2]).toFloat()
            // Mostly gravity with a fifth of the raw reading; used only for the pose check in
            // isRaised.
            smoothedAcceleration[0] = 0.8f * gravity[0] + 0.19999999f * event.values[0]
            smoothedAcceleration[1] = 0.8f * gravity[1] + 0.19999999f * event.values[1]
            smoothedAcceleration[2] = 0.8f * gravity[2] + 0.19999999f * event.values[2]
            // Raw reading minus the filtered gravity estimate, standing in for the
            // linear-acceleration sensor.
            linearAcceleration[0] = event.values[0] - gravity[0]
            linearAcceleration[1] = event.values[1] - gravity[1]
            linearAcceleration[2] = event.values[2] - gravity[2]
        } else if (event.sensor == linearAccelSensor) {
            linearAcceleration[0] = event.values[0]
            linearAcceleration[1] = event.values[1]
            linearAcceleration[2] = event.values[2]
        } else if (event.sensor == gravitySensor) {
            // The gravity sensor writes both vectors, so smoothedAcceleration equals gravity on
            // this path.
            gravity[0] = event.values[0]
            smoothedAcceleration[0] = gravity[0]
            gravity[1] = event.values[1]
            smoothedAcceleration[1] = gravity[1]
            gravity[2] = event.values[2]
            smoothedAcceleration[2] = gravity[2]
        }
        if (event.sensor == linearAccelSensor || event.sensor == gravitySensor || event.sensor == accelerometerSensor) {
            // Motion along gravity (positive) then against it (negative) marks a raise gesture
            var dot = gravity[0] * linearAcceleration[0]
            dot += gravity[1] * linearAcceleration[1]
            dot += gravity[2] * linearAcceleration[2]
            // At stage 6 nothing changes here until a near dispatch or the one-second timeout
            // resets the counters.
            if (raiseStage != 6) {
                // delta is 0, so this branch needs this sample and the previous one both positive;
                // a sign flip between samples takes neither branch.
                if (dot > delta && previousDotProduct > delta) {
                    val i = 15.0f
                    // Example: six positive pairs with dot above 15 while far bring farCount to 6
                    // and clear stableCount, which completes the lift phase.
                    if (dot > i && raiseStage == 0) {
                        if (farCount < 6 && !isNear) {
                            farCount++
                            if (farCount == 6) stableCount = 0
                        }
                    } else {
                        // A dot of exactly 15 counts toward neither counter. Any other sample in
                        // this branch resets the counters if the lift phase is incomplete or stage
                        // counting has begun, so qualifying samples must come back to back.
                        if (dot < i) stableCount++
                        if (stableCount == 10 || farCount != 6 || raiseStage != 0) {
                            raiseStage = 0
                            farCount = 0
                            stableCount = 0
                        }
                    }
                } else if (dot < delta && previousDotProduct < delta) {
                    // After the lift phase, six negative pairs with dot below -15 step raiseStage
                    // from 1 to 6. At 6 the counters clear and the time is recorded.
                    if (farCount == 6 && dot < -15.0f && raiseStage < 6) {
                        raiseStage++
                        if (raiseStage == 6) {
                            farCount = 0
                            stableCount = 0
                            nearSinceMillis = System.currentTimeMillis()
                        }
                    } else {
                        // Weak negative samples count toward the 10-sample reset, and a
                        // non-qualifying sample during stage counting restarts the whole gesture.
                        if (dot > -15.0f) stableCount++
                        if (stableCount == 10 || farCount != 6 || raiseStage != 0) {
                            farCount = 0
                            raiseStage = 0
                            stableCount = 0
                        }
                    }
                }
            }
            previousDotProduct = dot
            // Example: smoothed (3, 8, 2) passes because y > 2.5, |z| < 4 and |x| > 1.5; a phone
            // lying flat at (0, 0, 9.8) fails on y.
            isRaised = smoothedAcceleration[1] > 2.5f && Math.abs(smoothedAcceleration[2]) < 4.0f && Math.abs(
                smoothedAcceleration[0]
            ) > 1.5f
        }
        // Clearing the counters after every near dispatch means a lift is consumed by the first
        // near reading after it, whether or not handleNear acted.
        if (isNear) {
            handleNear(6)
            if (isPendingNear) {
                isPendingFar = true
                isPendingNear = true
                isPendingFar = false
            }
            raiseStage = 0
            farCount = 0
            stableCount = 0
        } else if (!isNear) {
            // Runs on every far event, but handleFar returns early unless a session is engaged.
            handleFar()
            if (isPendingNear) {
                isPendingNear = false
            } else if (isPendingFar) {
                isPendingFar = false
            }
        }
        // A completed lift expires if no near reading consumes it within 1000 ms.
        if (nearSinceMillis != 0L && raiseStage == 6 && Math.abs(System.currentTimeMillis() - nearSinceMillis) > 1000L) {
            raiseStage = 0
            farCount = 0
            stableCount = 0
            nearSinceMillis = 0L
        }
    }

    /**
     * The listeners are replaced on every call, even when already listening; the filter and
     * counters are reset only on a fresh start.
     */
    fun startRaiseToEar(presenterListener: ViewStateListener, chatRecordStateListener: SelectionProvider) {
        if ((accelerometerSensor == null && (gravitySensor == null || linearAccelSensor == null)) || proximitySensor == null)
            return
        Logger.warning(TAG, "startRaiseToEarSensors")
        presenterListener.let { this.presenterListener = it }
        this.chatRecordStateListener = chatRecordStateListener
        if (isListening) return
        // Zeroed so stale readings do not carry into a new session; a lastAccelTimestamp of 0
        // makes the first accelerometer sample use the fixed 0.98 factor.
        gravity[0] = 0f; gravity[1] = 0f; gravity[2] = 0f
        linearAcceleration[0] = 0f; linearAcceleration[1] = 0f; linearAcceleration[2] = 0f
        smoothedAcceleration[0] = 0f; smoothedAcceleration[1] = 0f; smoothedAcceleration[2] = 0f
        lastAccelTimestamp = 0L
        previousDotProduct = 0f
        farCount = 0
        stableCount = 0
        raiseStage = 0
        registerSensorListeners(this)
        // Set only after registration, so a second call made while listening returns above without
        // registering again.
        isListening = true
    }

    /**
     * stage is compared with raiseStage; onSensorChanged passes 6, the completed-gesture value.
     */
    private fun handleNear(stage: Int) {
        try {
            // Nothing happens while the app is in the background; an exception from this check is
            // swallowed and processing continues.
            if (ForegroundTracker.getInstance(MainApplication.getMainContext()).isInBackground) return
        } catch (e: Exception) {
        }
        // Selection mode on the chat screen suppresses all sensor actions.
        if (chatRecordStateListener!!.isSelectionEnabled()) return
        // With an active AvSession, the first near reading only takes the wake lock and marks the
        // helper engaged, without any gesture. Once the lock is held, later readings fall through
        // to the gesture checks.
        if (AvSession.hasActiveSession()) {
            val wakeLock = proximityWakeLock
            if (wakeLock != null && !wakeLock.isHeld) {
                proximityWakeLock?.acquire(20 * 60 * 1000L)
                isRecordingActive = true
                return
            }
        }
        if (raiseStage == stage && isRaised) {
            if (isNear) {
                // Playback in progress is moved off the speakerphone and shown to the presenter
                // instead of starting a recording.
                if (BaseScreen.getRecordService().getPlayState() === VoiceMessageManager.VoiceState.IN_PLAY) {
                    Logger.warning(TAG, "near() PLAYING")
                    setSpeakerphone(false)
                    if (proximityChanged) proximityWakeLock?.let { if (!it.isHeld) it.acquire(20 * 60 * 1000L) }
                    isRecordingActive = true
                    presenterListener?.onShow()
                    return
                }
                // The helper is marked engaged before tryStartRecording, so it stays engaged even
                // if the start fails, and the next far reading still runs handleFar.
                if (chatRecordStateListener!!.getRecordState() === RecordState.NONE) {
                    if (BaseScreen.getRecordService().getRecordState() !== VoiceMessageManager.VoiceState.RECORDING) {
                        Logger.warning(TAG, "near() RECORDING")
                        isRecordingActive = true
                        presenterListener?.onShow()
                        presenterListener?.onStateChanged(RecordTrigger.SENSOR)
                        if (BaseScreen.getRecordService().tryStartRecording()) {
                            vibrate()
                            if (proximityChanged) proximityWakeLock?.let { if (!it.isHeld) it.acquire(20 * 60 * 1000L) }
                        }
                        return
                    }
                }
            }
            // A completed gesture that matched neither case is still consumed, because
            // onSensorChanged clears the counters afterwards.
            return
        }
    }

    /**
     * Undoes handleNear: it returns unless a session is engaged and selection mode is off.
     */
    private fun handleFar() {
        if (chatRecordStateListener!!.isSelectionEnabled()) return
        if (!isRecordingActive) return
        // Unlike the acquire paths, release here does not depend on proximityChanged.
        proximityWakeLock?.let { if (it.isHeld) it.release() }
        isRecordingActive = false
        // Playback goes back to the speakerphone and is paused; the presenter hides and then
        // refreshes.
        if (BaseScreen.getRecordService().getPlayState() === VoiceMessageManager.VoiceState.IN_PLAY) {
            Logger.warning(TAG, "far() PLAYING")
            setSpeakerphone(true)
            isRecordingActive = false
            presenterListener?.onHide()
            BaseScreen.getRecordService().pause()
            presenterListener?.onRefresh()
            isRecordingActive = false
            return
        }
        if (chatRecordStateListener?.getRecordState() == RecordState.NONE && BaseScreen.getRecordService()
                .getRecordState() === VoiceMessageManager.VoiceState.RECORDING
        ) {
            Logger.warning(TAG, "far() RECORDING")
            isRecordingActive = false
            // Stopping is deferred 350 ms on a Handler bound to the current thread's looper.
            // Recordings whose rounded duration is below 1 are deleted instead of being passed on
            // through onClear.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    BaseScreen.getRecordService().stopWithCallback(null)
                    val path = BaseScreen.getRecordService()
                        .getFilePath()
                    if (AppUtils.durationSecondsRounded(
                            BaseScreen.getRecordService().getDurationOf(path).toLong()) >= 1
                    ) {
                        presenterListener?.onClear()
                    } else {
                        BaseScreen.getRecordService().deleteFile(
                            BaseScreen.getRecordService().getFilePath())
                    }
                }
            }, 350)
            isRecordingActive = false
            // The vibration fires at once, before the deferred stop.
            vibrate()
        }
    }

    private fun isNearDistance(value: Float): Boolean {
        // Example: with a maximum range of 5, a reading of 5 is far and 0 is near; with a maximum
        // range of 8, a reading of 3 is near.
        return (value < 5.0f && value != proximitySensor!!.maximumRange)
    }

    /**
     * Resets the audio mode to normal, then sets the speakerphone and wired-headset flags opposite
     * to each other.
     */
    private fun setSpeakerphone(speakerOn: Boolean) {
        val activity = ChatScreenManager.activityRef?.get()
        val audioManager = activity?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        if (speakerOn) {
            audioManager.isWiredHeadsetOn = false
            audioManager.isSpeakerphoneOn = true
        } else {
            audioManager.isSpeakerphoneOn = false
            audioManager.isWiredHeadsetOn = true
        }

    }

    /**
     * Any of the four sensors may be null; the start and stop guards accept proximity plus either
     * the accelerometer or both gravity and linear acceleration.
     */
    private fun initSensors() {
        accelerometerSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        proximitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        linearAccelSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        gravitySensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_GRAVITY)
        // Any Throwable from creating or registering the call-state listener is swallowed; the
        // sensor fields are already assigned by then.
        try {
            val phoneStateListener = PhoneStateListener()
            SystemServiceManager.telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        } catch (e: Throwable) {
        }
    }

    companion object {
        private val TAG: String? = ChatScreenHelper::class.java.canonicalName
        /**
         * Passed to registerListener as a sampling period of 30,000 µs, which is about 33 samples
         * per second.
         */
        private const val SENSOR_DELAY = 10000 * 3
    }
}
