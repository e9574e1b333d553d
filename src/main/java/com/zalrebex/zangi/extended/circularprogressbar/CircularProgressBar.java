package com.zalrebex.zangi.extended.circularprogressbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A ring that fills clockwise from the top with the progress (0 to 100). A new progress is
 * reached by a short animation, and the listeners are told when it starts, moves and ends.
 */
public class CircularProgressBar extends View {

    /**
     * Length of one move, in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final List<ProgressAnimationListener> listeners = new ArrayList<>();
    private ValueAnimator animator;
    private float progress;
    /**
     * Stroke width in pixels, 3dp by default.
     */
    private int thickness;

    public CircularProgressBar(Context context) {
        super(context);
        init();
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setStyle(Paint.Style.STROKE);
        setColor(Color.WHITE);
        setThickness(thickness);
    }

    public void setColor(int color) {
        ringPaint.setColor(color);
        trackPaint.setColor(color);
        // Set after setColor, because setColor replaces alpha along with the colour. The track
        // shows at 60 out of 255.
        trackPaint.setAlpha(60);
        invalidate();
    }

    public int getThickness() {
        return thickness;
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        ringPaint.setStrokeWidth(thickness);
        trackPaint.setStrokeWidth(thickness);
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    /** Moves the ring to the given progress, from where it stands now. */
    public void setProgress(float target) {
        // Kept within 0 to 100; for example, 150 becomes 100 and -5 becomes 0.
        float to = Math.max(0f, Math.min(100f, target));
        // The previous move stops first, so the new one starts from where that one stood, and the
        // stopped move reports no end.
        stopAnimation();
        animator = ValueAnimator.ofFloat(progress, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(animation -> {
            progress = (Float) animation.getAnimatedValue();
            // Loops over a copy, so a listener may add or remove listeners while being told.
            for (ProgressAnimationListener listener : new ArrayList<>(listeners)) {
                listener.onAnimationProgress(progress);
            }
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Cancelling an animator also calls onAnimationEnd. This per-move flag keeps a
            // cancelled move from reporting an end.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                for (ProgressAnimationListener listener : new ArrayList<>(listeners)) {
                    // Reports the progress the move starts from.
                    listener.onAnimationStart(progress);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                for (ProgressAnimationListener listener : new ArrayList<>(listeners)) {
                    listener.onAnimationEnd(progress);
                }
            }
        });
        animator.start();
    }

    /** Stops a running move where it stands; its end is not reported. */
    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public List<ProgressAnimationListener> getListeners() {
        // The live list: changes to it decide who gets told.
        return listeners;
    }

    public void addListener(ProgressAnimationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProgressAnimationListener listener) {
        listeners.remove(listener);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the path, so insetting by half of it keeps the ring inside the
        // padding.
        float half = thickness / 2f;
        bounds.set(getPaddingLeft() + half, getPaddingTop() + half,
                getWidth() - getPaddingRight() - half, getHeight() - getPaddingBottom() - half);
        canvas.drawOval(bounds, trackPaint);
        // -90 degrees is the top. For example, progress 25 sweeps 90 degrees clockwise.
        canvas.drawArc(bounds, -90f, 360f * progress / 100f, false, ringPaint);
    }
}
