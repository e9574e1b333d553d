/*
 * Base for call screens that blank the display when something is close to the proximity sensor.
 * onCreate sets up the sensor manager, window, content view and wake lock that every other method
 * uses, so it must run first. onSensorChanged acquires a proximity wake lock when the reading
 * flips to near and releases it when it flips to far. applyProximityScreenState stops listening
 * and keeps the window lit when headphones are in use, and registers again otherwise.
 * onDestroyView and onDestroy stop listening, and onDestroyView also drops the lock.
 */
package com.zalrebex.zangi.screens;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.zalrebex.zangi.core.utils.Logger;

public abstract class ProximitySensorScreen extends BaseCallScreenFragment implements SensorEventListener {
    protected static final String CLASS_TAG = ProximitySensorScreen.class.getCanonicalName();
    /**
     * Last near/far state; the wake lock is touched only when a new reading flips this value.
     */
    private boolean isNear;
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private Window window;
    private WakeLock wakeLock;
    private View contentView;
    private PowerManager powerManager;
    /**
     * With this level, holding the lock lets the system switch the screen off while the sensor
     * reports near.
     */
    private int wakeLockLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events can still arrive after the fragment is detached; they are ignored then.
        if (getActivity() == null) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            boolean near;

            if (getContext() != null) {
                AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                // Proximity is ignored while the speaker is on or the proximity sensor manager
                // says to ignore it.
                if (audioManager != null && audioManager.isSpeakerphoneOn() || getAppInstance().getProximitySensorManager().isProximityIgnored()) {
                    return;
                }
            }

            // Near means a reading below the smaller of the sensor's maximum range and 3. Example:
            // with a maximum range of 5, a reading of 0 is near and 5 is far. With a maximum range
            // of 1, the limit is 1, so only 0 counts as near and 1 is far.
            near = (event.values[0] < Math.min(event.sensor.getMaximumRange(), 3)) ? true : false;

            // Acting only on a change keeps acquires and releases paired, since wake locks are
            // reference-counted by default.
            if (near != isNear) {
                isNear = near;
                try {
                    if (isNear) {
                        // The timeout lets the lock go by itself after 20 minutes if no far
                        // reading arrives.
                        wakeLock.acquire(20 * 60 * 1000L /*20 minutes*/);
                    } else {
                        // The isHeld check avoids releasing a lock the timeout already let go,
                        // which would throw.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and swallowed; isNear keeps its new value even if the
                    // lock call failed.
                    Logger.error(CLASS_TAG, "onSensorChanged CRASHH");
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * With isHeadPhone true, proximity events stop and the window and content view are kept on and
     * visible; with false, the listener is registered again as in onCreate.
     */
    public void applyProximityScreenState(final boolean isHeadPhone) {
        if (isHeadPhone) {
            // Unregistering comes before the activity check, so events stop even when the fragment
            // is detached.
            sensorManager.unregisterListener(this);
            if (getActivity() == null) {
                return;
            }
            Logger.info(CLASS_TAG, "setKeepScreenOn in proximity base screen");

            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            contentView.setKeepScreenOn(true);
            if (contentView.getKeepScreenOn()) {
                contentView.setKeepScreenOn(true);
                layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                contentView.setVisibility(View.VISIBLE);
                // SYSTEM_UI_FLAG_LAYOUT_STABLE needs API 16, which is the reason for the version
                // guard.
                if (Build.VERSION.SDK_INT > 15) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
                // The window-level keep-on flag is added on top of the view-level one, so the
                // display stays lit.
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All the services come from the host activity, so the fragment must already be attached
        // when onCreate runs.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a proximity sensor.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        window = getActivity().getWindow();
        // The activity's content root is the view whose keep-screen-on state and visibility are
        // set later.
        contentView = (ViewGroup) window.getDecorView().findViewById(android.R.id.content);

        TelephonyManager telephonyManager = ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE));
        powerManager = (PowerManager) (getActivity().getSystemService(Context.POWER_SERVICE));
        // The lock is tagged with the concrete subclass name; onSensorChanged and onDestroyView
        // reuse this one instance.
        wakeLock = powerManager.newWakeLock(wakeLockLevel, this.getClass().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sensorManager.unregisterListener(this);
        if (getActivity() == null) {
            return;
        }
        // Leaves the window lit and visible on the way out, as applyProximityScreenState does for
        // headphones.
        Logger.info(CLASS_TAG, "setKeepScreenOn in proximity base screen on destroy");
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        contentView.setKeepScreenOn(true);
        if (contentView.getKeepScreenOn()) {
            contentView.setKeepScreenOn(true);
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            contentView.setVisibility(View.VISIBLE);
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the lock here keeps the screen from staying blanked after the view is gone;
        // isHeld guards against releasing a lock that is not held.
        sensorManager.unregisterListener(this);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here lets listening resume when the view is rebuilt after onDestroyView
        // unregistered it.
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
