package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

/**
 * The crop frame drawn over a CropImageView: the area outside it is dimmed, and while it has the
 * focus its edges carry handles. The frame is kept in bitmap pixels (cropRect) and shown through
 * the image view's matrix; it is moved from inside and grown from its edges.
 */
public class CropHighlightView {

    /**
     * These are bit flags, so a hit near a corner combines two edges. getHit keeps the GROW_NONE
     * bit next to any edge bits (the left edge alone gives 3), so test edges by masking, not by
     * equality. Only MOVE is returned on its own.
     */
    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 1 << 1;
    public static final int GROW_RIGHT_EDGE = 1 << 2;
    public static final int GROW_TOP_EDGE = 1 << 3;
    public static final int GROW_BOTTOM_EDGE = 1 << 4;
    public static final int MOVE = 1 << 5;

    private static final float HIT_SLOP_DP = 24f;
    private static final float HANDLE_RADIUS_DP = 6f;
    private static final float MIN_SIZE_DP = 25f;

    private final View view;
    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF cropRect = new RectF();
    Rect drawRect = new Rect();
    Matrix matrix = new Matrix();
    private RectF imageRect = new RectF();
    private boolean maintainAspectRatio;
    private float initialAspectRatio = 1f;
    private boolean focused;

    public CropHighlightView(View view) {
        this.view = view;
        outsidePaint.setColor(Color.argb(136, 0, 0, 0));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(dp(2f));
        handlePaint.setColor(Color.WHITE);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
    }

    /** Places the frame at cropRect within imageRect (both in bitmap pixels), shown through m. */
    public void setup(Matrix m, Rect imageRect, RectF cropRect, boolean maintainAspectRatio) {
        // The frame works on its own copies, so later changes to the caller's objects do not move
        // it.
        this.matrix = new Matrix(m);
        this.cropRect = new RectF(cropRect);
        this.imageRect = new RectF(imageRect);
        this.maintainAspectRatio = maintainAspectRatio;
        // A zero-height frame falls back to a ratio of 1 to avoid dividing by zero.
        this.initialAspectRatio = cropRect.height() == 0 ? 1f : cropRect.width() / cropRect.height();
        drawRect = computeLayout();
    }

    /** The frame in bitmap pixels. */
    public Rect getCropRect() {
        // Fractions are cut off, so the returned frame can be up to one pixel smaller on its right
        // and bottom edges.
        return new Rect((int) cropRect.left, (int) cropRect.top, (int) cropRect.right, (int) cropRect.bottom);
    }

    public boolean hasFocus() {
        return focused;
    }

    public void setFocus(boolean focused) {
        this.focused = focused;
        view.invalidate();
    }

    void setMatrix(Matrix m) {
        matrix.set(m);
        invalidate();
    }

    protected void draw(Canvas canvas) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        // Four bands dim everything outside the frame. Top and bottom run the full width and the
        // sides span only the frame's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, width, drawRect.top, outsidePaint);
        canvas.drawRect(0, drawRect.bottom, width, height, outsidePaint);
        canvas.drawRect(0, drawRect.top, drawRect.left, drawRect.bottom, outsidePaint);
        canvas.drawRect(drawRect.right, drawRect.top, width, drawRect.bottom, outsidePaint);
        canvas.drawRect(drawRect, outlinePaint);
        if (focused) {
            float radius = dp(HANDLE_RADIUS_DP);
            canvas.drawCircle(drawRect.left, drawRect.centerY(), radius, handlePaint);
            canvas.drawCircle(drawRect.right, drawRect.centerY(), radius, handlePaint);
            canvas.drawCircle(drawRect.centerX(), drawRect.top, radius, handlePaint);
            canvas.drawCircle(drawRect.centerX(), drawRect.bottom, radius, handlePaint);
        }
    }

    /** Which edges (or the inside, MOVE) the view point touches; GROW_NONE when it misses. */
    public int getHit(float x, float y) {
        Rect r = computeLayout();
        float slop = dp(HIT_SLOP_DP);
        // The slop applies on both sides of each edge. At density 2 it is 48 px, so a touch 40 px
        // outside the left edge still grabs that edge.
        boolean verticalCheck = (y >= r.top - slop) && (y < r.bottom + slop);
        boolean horizCheck = (x >= r.left - slop) && (x < r.right + slop);
        int retval = GROW_NONE;
        if ((Math.abs(r.left - x) < slop) && verticalCheck) {
            retval |= GROW_LEFT_EDGE;
        }
        if ((Math.abs(r.right - x) < slop) && verticalCheck) {
            retval |= GROW_RIGHT_EDGE;
        }
        if ((Math.abs(r.top - y) < slop) && horizCheck) {
            retval |= GROW_TOP_EDGE;
        }
        if ((Math.abs(r.bottom - y) < slop) && horizCheck) {
            retval |= GROW_BOTTOM_EDGE;
        }
        // The inside counts only when no edge is near, so on a small frame most touches grow it
        // rather than move it.
        if (retval == GROW_NONE && r.contains((int) x, (int) y)) {
            retval = MOVE;
        }
        return retval;
    }

    /** Moves or grows the frame by a drag of dx, dy view pixels on the given edges. */
    void handleMotion(int edge, float dx, float dy) {
        Rect r = computeLayout();
        // Guards the view-to-bitmap division below.
        if (r.width() == 0 || r.height() == 0) {
            return;
        }
        // View pixels to bitmap pixels
        dx = dx * (cropRect.width() / r.width());
        dy = dy * (cropRect.height() / r.height());
        if (edge == MOVE) {
            moveBy(dx, dy);
        } else {
            if (((GROW_LEFT_EDGE | GROW_RIGHT_EDGE) & edge) == 0) {
                dx = 0;
            }
            if (((GROW_TOP_EDGE | GROW_BOTTOM_EDGE) & edge) == 0) {
                dy = 0;
            }
            // Dragging the left or top edge outward is a negative move, so the sign is flipped to
            // make it grow the frame.
            float xDelta = dx * (((edge & GROW_LEFT_EDGE) != 0) ? -1 : 1);
            float yDelta = dy * (((edge & GROW_TOP_EDGE) != 0) ? -1 : 1);
            growBy(xDelta, yDelta);
        }
    }

    void moveBy(float dx, float dy) {
        cropRect.offset(dx, dy);
        // Kept inside the image
        cropRect.offset(Math.max(0, imageRect.left - cropRect.left), Math.max(0, imageRect.top - cropRect.top));
        cropRect.offset(Math.min(0, imageRect.right - cropRect.right), Math.min(0, imageRect.bottom - cropRect.bottom));
        invalidate();
    }

    /** Grows the frame by dx on each side horizontally and dy vertically, within the image. */
    void growBy(float dx, float dy) {
        if (maintainAspectRatio) {
            if (dx != 0) {
                // With a ratio of 2 (width over height), dx = 10 gives dy = 5.
                dy = dx / initialAspectRatio;
            } else if (dy != 0) {
                dx = dy * initialAspectRatio;
            }
        }
        RectF r = new RectF(cropRect);
        // Growth per side is capped so the width never passes the image. Example: image 800, frame
        // 700, dx 80 becomes 50.
        if (dx > 0F && r.width() + 2 * dx > imageRect.width()) {
            dx = (imageRect.width() - r.width()) / 2F;
            if (maintainAspectRatio) {
                dy = dx / initialAspectRatio;
            }
        }
        if (dy > 0F && r.height() + 2 * dy > imageRect.height()) {
            dy = (imageRect.height() - r.height()) / 2F;
            if (maintainAspectRatio) {
                dx = dy * initialAspectRatio;
            }
        }
        r.inset(-dx, -dy);
        // The minimum is never larger than the image's shorter side, so the frame can always fit
        // inside.
        float minSize = Math.min(dp(MIN_SIZE_DP), Math.min(imageRect.width(), imageRect.height()));
        if (r.width() < minSize) {
            r.inset(-(minSize - r.width()) / 2F, 0F);
        }
        if (r.height() < minSize) {
            r.inset(0F, -(minSize - r.height()) / 2F);
        }
        // A frame that sticks out is shifted back, not shrunk, so the size just set is kept.
        if (r.left < imageRect.left) {
            r.offset(imageRect.left - r.left, 0F);
        } else if (r.right > imageRect.right) {
            r.offset(-(r.right - imageRect.right), 0F);
        }
        if (r.top < imageRect.top) {
            r.offset(0F, imageRect.top - r.top);
        } else if (r.bottom > imageRect.bottom) {
            r.offset(0F, -(r.bottom - imageRect.bottom));
        }
        cropRect.set(r);
        invalidate();
    }

    /** The frame in view pixels. */
    private Rect computeLayout() {
        RectF r = new RectF(cropRect);
        matrix.mapRect(r);
        return new Rect(Math.round(r.left), Math.round(r.top), Math.round(r.right), Math.round(r.bottom));
    }

    public void invalidate() {
        drawRect = computeLayout();
        view.invalidate();
    }
}
