/*
 * Holds a 2D point, a target SignalType and a distance, and orders points by distance.
 */
package com.zalrebex.zangi.screens.phone;

import com.zalrebex.zangi.actions.SignalType;

public class PhonePoint implements Comparable<PhonePoint> {

    public Double pointX;
    public Double pointY;
    public Double distance;
    public SignalType target;

    public PhonePoint(Double x, Double y, SignalType target) {
        this.pointX = x;
        this.pointY = y;
        this.target = target;
    }

    @Override
    public int compareTo(PhonePoint point) {
        // distance is not set by the constructor, so it must be assigned before comparing or
        // sorting.
        return distance.compareTo(point.distance);
    }

    @Override
    public String toString() {
        return "P.x = " + pointX + " P.y = " + pointY + " P.distanse = " + distance + " P.manEnum = " + target.name();
    }
}
