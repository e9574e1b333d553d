/*
 * Decides whether low-bandwidth handling applies to the current connection and classifies that
 * connection as Wi-Fi, 2G, 3G or not reachable. Both public methods first read the low-bandwidth
 * settings through the engine's transport service. When the shared legacy flag is set, they write
 * true to the Wi-Fi and cellular flags and clear the shared one, so the migration happens on
 * whichever method runs first. The connection type is the value from the network service's
 * getCount(), matched against ConnectivityManager type constants. Mobile uses the cellular flag,
 * and Wi-Fi and Ethernet use the Wi-Fi flag.
 */
package com.zalrebex.zangi.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.ZangiEngine;

public class NetworkUtils {
    /**
     * Returns true only for a mobile connection with the cellular flag on, or for Wi-Fi or
     * Ethernet with the Wi-Fi flag on; any other type value, including an unknown one, gives
     * false.
     */
    public static boolean isReachableViaWwan() {
        boolean lowBandwidthModeWiFi = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeResource, false);
        boolean lowBandwidthModeWWAN = false;
        if (lowBandwidthModeWiFi) {
            // Move the old shared flag over to the per-network flags
            ZangiEngine.getInstance().getTransportService().saveSetting(AppConstants.lowBandwidthModeWiWiResource, String.valueOf(true));
            ZangiEngine.getInstance().getTransportService().saveSetting(AppConstants.lowBandwidthModeCellularResource, String.valueOf(true));
            ZangiEngine.getInstance().getTransportService().saveSetting(AppConstants.lowBandwidthModeResource, String.valueOf(false));
            // After migration both per-network flags count as on for this call, matching what was
            // just saved.
            lowBandwidthModeWWAN = true;
            lowBandwidthModeWiFi = true;
        } else {
            // Without the legacy flag the per-network flags are read as stored, with false passed
            // as the default to each read.
            lowBandwidthModeWiFi = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeWiWiResource, false);
            lowBandwidthModeWWAN = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeCellularResource, false);
        }
        int networkType = ZangiEngine.getInstance().getNetworkService().getCount();

        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                if (lowBandwidthModeWWAN) {
                    return true;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                if (lowBandwidthModeWiFi) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * A low-bandwidth flag that is on for the current network forces TBIReachableVia2G. Mobile
     * without the flag is split by radio technology, Wi-Fi or Ethernet without it gives
     * TBIReachableViaWiFi, and any other type value gives TBINotReachable.
     */
    public static ReachabilityState getReachabilityState() {
        boolean lowBandwidthModeWiFi = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeResource, false);
        boolean lowBandwidthModeWWAN = false;
        if (lowBandwidthModeWiFi) {
            // Move the old shared flag over to the per-network flags
            ZangiEngine.getInstance().getTransportService().saveSetting(AppConstants.lowBandwidthModeWiWiResource, String.valueOf(true));
            ZangiEngine.getInstance().getTransportService().saveSetting(AppConstants.lowBandwidthModeCellularResource, String.valueOf(true));
            ZangiEngine.getInstance().getTransportService().saveSetting(AppConstants.lowBandwidthModeResource, String.valueOf(false));
            lowBandwidthModeWWAN = true;
            lowBandwidthModeWiFi = true;
        } else {
            lowBandwidthModeWiFi = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeWiWiResource, false);
            lowBandwidthModeWWAN = ZangiEngine.getInstance().getTransportService().getBooleanSetting(AppConstants.lowBandwidthModeCellularResource, false);
        }
        int networkType = ZangiEngine.getInstance().getNetworkService().getCount();

        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                if (!lowBandwidthModeWWAN) {
                    // The radio is queried only on this path: EDGE and GPRS count as 2G, and every
                    // other telephony network type, unknown included, is reported as 3G.
                    TelephonyManager mTelephonyManager = (TelephonyManager) MainApplication.Companion.getMainContext().getSystemService(Context.TELEPHONY_SERVICE);
                    int networkTypeWWAN = mTelephonyManager.getNetworkType();
                    if ((networkTypeWWAN == TelephonyManager.NETWORK_TYPE_EDGE)
                            || (networkTypeWWAN == TelephonyManager.NETWORK_TYPE_GPRS)) {
                        return ReachabilityState.TBIReachableVia2G;
                    } else {
                        return ReachabilityState.TBIReachableVia3G;
                    }
                } else {
                    // With the cellular low-bandwidth flag on, the radio is not inspected and the
                    // link is always treated as 2G.
                    return ReachabilityState.TBIReachableVia2G;
                }
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                if (lowBandwidthModeWiFi) {
                    return ReachabilityState.TBIReachableVia2G;
                } else {
                    return ReachabilityState.TBIReachableViaWiFi;
                }
            default:
                return ReachabilityState.TBINotReachable;
        }
    }

    /**
     * Each state carries a fixed integer code from 0 to 4, returned by getCode(); for example,
     * TBIReachableVia2G has code 3.
     */
    public enum ReachabilityState {

        TBINotReachable(0),
        TBIReachableViaWWAN(1),
        TBIReachableViaWiFi(2),
        TBIReachableVia2G(3),
        TBIReachableVia3G(4);

        private int code;

        ReachabilityState(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
