package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zalrebex.zangi.screens.sms.gallery.PagingCallback;

import java.util.ArrayList;

/**
 * The picture being edited, fitted in the view, with its crop frames (highlight views) drawn
 * over it. In crop mode touches move and grow the frame, and the pager (delegate) stops paging
 * meanwhile; in draw mode touches are left to the drawing layer. The picture can be turned by
 * quarter turns, which the rotation angle adds up.
 */
public class CropImageView extends AppCompatImageView {

    /**
     * Frames are hit-tested in list order and drawn over the picture; each one gets the display
     * matrix on every change.
     */
    public final ArrayList<CropHighlightView> highlightViews = new ArrayList<>();
    public PagingCallback delegate;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];
    private Bitmap bitmap;
    /**
     * The sum of rotateBitmap turns, kept in 0..359; setRotatedBitmap and setImageBitmap leave it
     * as it is.
     */
    private int rotationAngel;
    private boolean cropTouchEnabled;
    private boolean drawTouchEnabled;
    private CropHighlightView motionHighlightView;
    private int motionEdge;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Runs the job off the main thread; the job posts its screen work to the handler itself.
     */
    public static void startBackgroundJob(MonitoredActivity activity, Runnable job, Handler handler) {
        new Thread(job, "crop-image-job").start();
    }

    /** Shows the bitmap turned upright by the given rotation (the file's EXIF degrees). */
    public void setRotatedBitmap(Bitmap bitmap, int rotation) {
        // A turn of 0, 360 or -360 keeps the bitmap as given; any other turn replaces it with a
        // rotated copy.
        if (bitmap != null && rotation % 360 != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
        setImageRotateBitmapResetBase(true);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Kept in step with what the view shows, since fitting and centring measure this field.
        bitmap = bm;
        super.setImageBitmap(bm);
        setImageRotateBitmapResetBase(true);
    }

    /** Fits the bitmap in the view again; with resetSupp the user's zoom is dropped too. */
    public void setImageRotateBitmapResetBase(boolean resetSupp) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            // Fitted once the view has its size (onSizeChanged)
            return;
        }
        if (bitmap != null) {
            // Example: a 2000x1000 bitmap in a 1000x1000 view is scaled by 0.5 to 1000x500 and
            // placed 250 px down.
            baseMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        } else {
            baseMatrix.reset();
        }
        // With resetSupp false the user's zoom and pan stay on top of the new fit, as
        // onSizeChanged wants.
        if (resetSupp) {
            suppMatrix.reset();
        }
        applyMatrix();
    }

    /** Turns the picture by the given degrees and returns the turned bitmap. */
    public Bitmap rotateBitmap(int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix m = new Matrix();
        m.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        // Normalised into 0..359 even for negative turns: 0 plus -90 gives 270, and 270 plus 90
        // gives 0.
        rotationAngel = ((rotationAngel + degrees) % 360 + 360) % 360;
        super.setImageBitmap(bitmap);
        // The turned bitmap is fitted again with the zoom dropped, since the old pan no longer
        // matches its shape.
        setImageRotateBitmapResetBase(true);
        return bitmap;
    }

    public int getRotationAngel() {
        return rotationAngel;
    }

    public void resetRotationAngel() {
        rotationAngel = 0;
    }

    /** The user's zoom; 1 when the picture is fitted. */
    public float getScale() {
        // Only the x scale is read; the support matrix holds just the user's zoom on top of the
        // fit.
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    public void resetZoom() {
        suppMatrix.reset();
        applyMatrix();
    }

    public void resetScale() {
        resetZoom();
    }

    /** Centres the picture where it is smaller than the view and closes gaps at its edges. */
    public void center() {
        if (bitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = centerDelta(rect.left, rect.right, getWidth());
        float deltaY = centerDelta(rect.top, rect.bottom, getHeight());
        suppMatrix.postTranslate(deltaX, deltaY);
        applyMatrix();
    }

    private static float centerDelta(float start, float end, int size) {
        // Example with a view 1000 wide: a picture at 100..700 is narrower, so it moves by 100 to
        // 200..800; at 50..1250 it moves by -50; at -300..900 it moves by 100.
        float length = end - start;
        if (length < size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private Matrix getImageViewMatrix() {
        // The fit comes first, then the user's zoom and pan. This instance is reused, so
        // getUnrotatedMatrix hands out a copy that later changes do not touch.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** The matrix that maps bitmap pixels to the view. */
    public Matrix getUnrotatedMatrix() {
        return new Matrix(getImageViewMatrix());
    }

    private void applyMatrix() {
        setImageMatrix(getImageViewMatrix());
        // Frames take the same matrix, so they stay over the same bitmap pixels after zoom, pan or
        // refit.
        for (CropHighlightView hv : highlightViews) {
            hv.setMatrix(getImageViewMatrix());
        }
        invalidate();
    }

    public void add(CropHighlightView hv) {
        highlightViews.add(hv);
        invalidate();
    }

    public void removeHighlightView() {
        highlightViews.clear();
        // Drops a drag in progress, so a later move never reaches a removed frame.
        motionHighlightView = null;
        invalidate();
    }

    /** Crop mode takes touches for the frame; draw mode leaves them to the drawing layer. */
    public void setOnTouchEvent(boolean cropEnabled, boolean drawEnabled) {
        cropTouchEnabled = cropEnabled;
        drawTouchEnabled = drawEnabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap != null) {
            // Refits to the new size but keeps the user's zoom.
            setImageRotateBitmapResetBase(false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the gesture to the views beneath and to the parents.
        if (drawTouchEnabled || !cropTouchEnabled || highlightViews.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The first frame that reports a hit takes the drag.
                for (CropHighlightView hv : highlightViews) {
                    int edge = hv.getHit(event.getX(), event.getY());
                    if (edge != CropHighlightView.GROW_NONE) {
                        motionEdge = edge;
                        motionHighlightView = hv;
                        lastX = event.getX();
                        lastY = event.getY();
                        if (delegate != null) {
                            delegate.setPagingEnable(false);
                        }
                        break;
                    }
                }
                // A down is consumed even when no frame is hit, so the following moves come here
                // and are ignored.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (motionHighlightView != null) {
                    // Only the offset since the previous event is passed, so each move resizes by
                    // that step and not by the total.
                    motionHighlightView.handleMotion(motionEdge, event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Paging is turned back on at every up or cancel, whether or not this drag turned
                // it off.
                motionHighlightView = null;
                if (delegate != null) {
                    delegate.setPagingEnable(true);
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Frames are drawn after the picture, so they lie on top of it.
        for (CropHighlightView hv : highlightViews) {
            hv.draw(canvas);
        }
    }
}
