/*
 * Keeps the first, second and last entries of a PhonePoint list, plus a separate anchor point. The
 * constructor needs at least two points, otherwise get(1) throws. With exactly two points, last
 * and second are the same object. Only first and second have getters.
 */
package com.zalrebex.zangi.screens.phone;

import java.util.ArrayList;

public class CallSlots {


        PhonePoint first;
        PhonePoint second;
        PhonePoint last;
        PhonePoint anchor;
        public CallSlots(ArrayList<PhonePoint> points,PhonePoint anchor) {
            this.anchor = anchor;
            setFirst(points.get(0));
            setSecond(points.get(1));
            setLast(points.get(points.size()-1));
        }

        public PhonePoint getFirst() {
            return first;
        }

    public void setFirst(PhonePoint first) {
        this.first = first;
    }

    public void setSecond(PhonePoint second) {
        this.second = second;
    }

    public void setLast(PhonePoint last) {
        this.last = last;
    }

    public PhonePoint getSecond() {
        return second;
    }


}
