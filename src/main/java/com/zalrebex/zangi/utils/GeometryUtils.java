package com.zalrebex.zangi.utils;

import com.zalrebex.zangi.screens.phone.PhonePoint;

/**
 * The geometry of the incoming call's drag handle: distances to its targets, and how far along
 * the way to the nearest target the handle is, mapped onto a range (a rotation, a colour, an
 * alpha).
 */
public class GeometryUtils {

    /**
     * Straight-line distance: (0,0) and (3,4) give 5.
     */
    public static double distanceBetween(PhonePoint a, PhonePoint b) {
        return Math.hypot(a.pointX - b.pointX, a.pointY - b.pointY);
    }

    /** The position pos of a view of size viewSize, kept inside a container of size containerSize. */
    public static float clampToRange(float pos, int viewSize, int containerSize) {
        // When the view is larger than its container, max is 0 and pos is pinned to 0. Container
        // 100 and view 30 allow 0..70, so pos 90 gives 70.
        float max = Math.max(0, containerSize - viewSize);
        return Math.max(0f, Math.min(pos, max));
    }

    /**
     * The handle's distance to the nearest target, and the distance between the two nearest
     * targets (the handle counts as at the nearer one when it has covered half of that).
     */
    public static Double[] computeChordLengths(PhonePoint handle, PhonePoint first, PhonePoint second, double shortestDistance) {
        // The first entry is shortestDistance as given. The second is the gap between first and
        // second.
        return new Double[]{shortestDistance, distanceBetween(first, second)};
    }

    /**
     * distance out of span, mapped linearly onto min..max: 0 gives min, span or more gives max.
     * A span of 0 counts as covered.
     */
    public static float solveIntercept(float distance, float span, float min, float max) {
        // A negative distance counts as 0. Distance 30, span 120, min 0 and max 255 give a ratio
        // of 0.25 and a result of 63.75.
        float ratio = span <= 0f ? 1f : Math.max(0f, Math.min(1f, distance / span));
        return min + (max - min) * ratio;
    }
}
