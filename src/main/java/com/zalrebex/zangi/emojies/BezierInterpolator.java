package com.zalrebex.zangi.emojies;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * Cubic Bezier curve from (0,0) to (1,1), with startPoint and endPoint as its two inner control
 * points.
 */
public class BezierInterpolator implements Interpolator {

    /**
     * Same control points as CSS ease-out.
     */
    public static final BezierInterpolator EASE = new BezierInterpolator(0.25, 0.1, 0.25, 1.0);
    public static final BezierInterpolator EASE_OUT = new BezierInterpolator(0.0, 0.0, 0.58, 1.0);

    /**
     * Coefficients are recomputed on every bezier call, so instances are not safe to share between
     * threads.
     */
    protected PointF cubicCoef = new PointF(), quadCoef = new PointF(), linearCoef = new PointF();
    protected PointF startPoint;
    protected PointF endPoint;

    /**
     * Construct an interpolator that will interpolate among the given control points:
     * For reference, CSS functions map as follows:
     * ease: (0.25, 0.1, 0.25, 1.0)
     * linear: (0, 0, 1, 1)
     * ease-in: (0.42, 0, 1, 1)
     * ease-out: (0, 0, 0.58, 1)
     * ease-in-out: (0.42, 0, 0.58, 1)
     * 
     * @param startX X component of the start point
     * @param startY Y component of the start point
     * @param endX   X component of the end point
     * @param endY   Y component of the end point
     */

    private BezierInterpolator(double startX, double startY, double endX, double endY){
        this((float)startX, (float)startY, (float)endX, (float)endY);
    }

    private BezierInterpolator(float startX, float startY, float endX, float endY){
        this(new PointF(startX, startY), new PointF(endX, endY));
    }

    /**
     * Only x has to be in [0, 1], so that x(t) stays monotonic and solveT finds one t. y may
     * overshoot.
     */
    private BezierInterpolator(PointF start, PointF end) throws IllegalArgumentException {
        if (start.x < 0 || start.x > 1) {
            throw new IllegalArgumentException("startX value must be in the range [0, 1]");
        }
        if (end.x < 0 || end.x > 1) {
            throw new IllegalArgumentException("endX value must be in the range [0, 1]");
        }
        startPoint = start;
        endPoint = end;
    }

    private float bezierX(float time) {
        // Polynomial form B(t) = c*t^3 + b*t^2 + a*t. For ease-out, x gives a=0, b=1.74 and
        // c=-0.74, so x(1)=1.
        linearCoef.x = 3 * startPoint.x;
        quadCoef.x = 3 * (endPoint.x - startPoint.x) - linearCoef.x;
        cubicCoef.x = 1 - linearCoef.x - quadCoef.x;
        return time * (linearCoef.x + time * (quadCoef.x + time * cubicCoef.x));
    }

    private float bezierY(float time) {
        linearCoef.y = 3 * startPoint.y;
        quadCoef.y = 3 * (endPoint.y - startPoint.y) - linearCoef.y;
        cubicCoef.y = 1 - linearCoef.y - quadCoef.y;
        return time * (linearCoef.y + time * (quadCoef.y + time * cubicCoef.y));
    }

    /**
     * Uses the x coefficients that bezierX last set, so bezierX must run before this.
     */
    private float derivativeX(float time) {
        return linearCoef.x + time * (2 * quadCoef.x + 3 * cubicCoef.x * time);
    }

    /**
     * Newton's method, starting from t = targetX, for at most 13 steps. It stops once x(t) is
     * within 1e-3 of the target.
     */
    private float solveT(float targetX) {
        float x = targetX;
        float t0, t1;

        for (int i = 1; i < 14; i++) {
            t0 = bezierX(x) - targetX;
            if (Math.abs(t0) < 1e-3) {
                break;
            }
            t1 = derivativeX(x);
            // If the slope is zero, for example at t=0 when startX is 0, this gives NaN or
            // infinity.
            x -= t0/t1;
        }

        return x;
    }

    @Override
    public float getInterpolation(float input) {
        // Maps input x to t, then returns y(t). Inputs of 0 and 1 return 0 and 1.
        return bezierY(solveT(input));
    }
}
