/*
 * Formats the straight-line distance between two coordinates for display: it builds two android
 * Location points, takes distanceTo in metres and then chooses metres, kilometres with one
 * decimal, or whole kilometres using the default locale's separators.
 */
package com.zalrebex.zangi.screens.sms;

import android.location.Location;

import com.zalrebex.zangi.core.utils.Logger;

import java.util.Locale;

class DistanceFormatter {
    private static final String TAG = "com.zalrebex.zangi.screens.sms.z";

    static String formatDistance(double startLatitude, double startLongitude,
                                 double endLatitude, double endLongitude) {
        Location startPoint = new Location("A");
        startPoint.setLatitude(startLatitude);
        startPoint.setLongitude(startLongitude);

        Location endPoint = new Location("B");
        endPoint.setLatitude(endLatitude);
        endPoint.setLongitude(endLongitude);

        return formatDistanceValue(startPoint.distanceTo(endPoint));
    }

    private static String formatDistanceValue(double distance) {
        String suffix = "";
        try {
            distance = Math.abs(distance);
            // The rounded value is compared, so 999.4 gives "999 m " while 999.6 goes on to the
            // kilometre branches.
            if (Math.round(distance) < 1000) {
                suffix = " m ";
                return String.format(Locale.getDefault(), "%1$d%2$s", Math.round(distance), suffix);
            }

            distance = distance / 1000.0;

            // The rounding mirrors the %.1f output: 9940 m becomes 9.94 km, v is 99 and the output
            // is "9.9 km ", while 9960 m gives v 100 and falls through to "10 km ".
            double v = Math.round(distance * 10);
            if (v / 10.0 < 10) {
                suffix = " km ";
                return String.format(Locale.getDefault(), "%1$,.1f%2$s", distance, suffix);
            }

            suffix = " km ";
            return String.format(Locale.getDefault(), "%1$,d%2$s", Math.round(distance), suffix);
        } catch (ArithmeticException ae) {
            Logger.error(TAG, ae.getMessage());
        }
        return "0 " + suffix;
    }
}
