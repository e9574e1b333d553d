package com.zalrebex.zangi.screens.sms;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image shown whole (fit and centred) that can be zoomed by pinching or double tapping, and
 * moved around while zoomed. A single tap is a click.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Limits are relative to the fitted size: up to 4x, and a double tap jumps to 2.5x.
     */
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF imageBounds = new RectF();
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // setImageMatrix only takes effect with the MATRIX scale type.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without claiming the down event the detector gets no later events and reports no
                // taps or scrolls.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isImageZoomed()) {
                    resetZoom();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (isImageZoomed()) {
                    // Scroll distances are previous minus current position, so they are negated to
                    // follow the finger; applyMatrix then keeps the edges in place.
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }
        });
    }

    /** True while the image is shown larger than its fitted size. */
    public boolean isImageZoomed() {
        // The small margin keeps float rounding after pinching back to 1x from counting as zoomed.
        return zoom > 1.01f;
    }

    public void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Keeps the total in [1, MAX_ZOOM]; for example zoom 3 and factor 2 give target 4 and an
        // applied step of 4/3.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = target / zoom;
        zoom = target;
        zoomMatrix.postScale(applied, applied, focusX, focusY);
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Fits the image in the view, centred, and drops any zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout or without an image the fit waits; onSizeChanged and setImageDrawable both
        // call it again. Drawables without an intrinsic size are never fitted.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        resetZoom();
    }

    /** Shows base and zoom together, keeping the zoomed image over the whole view where it can. */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        drawMatrix.set(baseMatrix);
        // Zoom is applied after the fit, so focus points and scroll distances are in view pixels.
        drawMatrix.postConcat(zoomMatrix);
        if (drawable != null) {
            imageBounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(imageBounds);
            float dx = edgeShift(imageBounds.left, imageBounds.right, getWidth());
            float dy = edgeShift(imageBounds.top, imageBounds.bottom, getHeight());
            // The correction goes into zoomMatrix too, so the next gesture starts from the
            // corrected position.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Shift that centres an image no larger than the view, or else closes a gap at one edge. For
     * view 1000: span 100..700 gives 100 (centred at 200..900); span 50..2050 gives -50; span
     * -200..1300 gives 0.
     */
    private static float edgeShift(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Stops a scrolling parent from taking over while zoomed or pinching.
        if (isImageZoomed() || event.getPointerCount() > 1) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Always consumes, so every later event of the gesture reaches the detectors.
        return true;
    }
}
