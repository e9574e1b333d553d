package com.zalrebex.zangi.screens.widget.AudioWaveView;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A voice message's waveform: one rounded bar (chunk) per slice of the recorded amplitudes, the
 * played part (progress, 0 to 100) in the first colour and the rest in the second. Dragging
 * across it seeks, and the progress listener is told when the drag starts, moves and ends.
 */
public class AudioWaveView extends View {

    private final Paint playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint restPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF chunk = new RectF();
    private byte[] rawData = new byte[0];
    private float progress;
    private int chunkWidth;
    private int chunkSpacing;
    private int chunkHeight;
    private int minChunkHeight;
    private boolean expansionAnimated = true;
    private float expansion = 1f;
    private AudioWaveProgressListener listener;
    private float downX;

    public AudioWaveView(Context context) {
        super(context);
        init();
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        chunkWidth = dp(2);
        chunkSpacing = dp(1);
        minChunkHeight = dp(2);
        // Sets both paints at once.
        setWaveFisrtColor(Color.rgb(33, 150, 243));
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** The colour of the played part; the rest is the same colour, lighter. */
    public void setWaveFisrtColor(int color) {
        playedPaint.setColor(color);
        restPaint.setColor(color);
        // The alpha is set after setColor because setColor also replaces the alpha. 90 of 255
        // makes the unplayed bars lighter.
        restPaint.setAlpha(90);
        invalidate();
    }

    public void setRawData(byte[] data) {
        // Null becomes an empty array, so onDraw then draws only minimum-height bars.
        rawData = data == null ? new byte[0] : data;
        if (expansionAnimated) {
            // Over 300 ms the bars grow from the minimum height to full height. Each call starts a
            // new animator.
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(300);
            animator.addUpdateListener(animation -> {
                expansion = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            expansion = 1f;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // Clamps the progress to 0..100, the same range onDraw and onTouchEvent use.
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    public int getChunkWidth() {
        return chunkWidth;
    }

    public void setChunkWidth(int chunkWidth) {
        this.chunkWidth = chunkWidth;
        invalidate();
    }

    public int getChunkSpacing() {
        return chunkSpacing;
    }

    public void setChunkSpacing(int chunkSpacing) {
        this.chunkSpacing = chunkSpacing;
        invalidate();
    }

    /** The tallest bar's height; 0 means the view's own height. */
    public int getChunkHeight() {
        return chunkHeight;
    }

    public void setChunkHeight(int chunkHeight) {
        this.chunkHeight = chunkHeight;
        invalidate();
    }

    public int getMinChunkHeight() {
        return minChunkHeight;
    }

    public void setMinChunkHeight(int minChunkHeight) {
        this.minChunkHeight = minChunkHeight;
        invalidate();
    }

    /** Whether new data grows in from flat bars. */
    public boolean getExpansionAnimated() {
        return expansionAnimated;
    }

    public void setExpansionAnimated(boolean expansionAnimated) {
        // Takes effect only on the next setRawData.
        this.expansionAnimated = expansionAnimated;
    }

    public void setOnProgressListener(AudioWaveProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int step = chunkWidth + chunkSpacing;
        // A step of 0 would divide by zero in the bar count below.
        if (width <= 0 || height <= 0 || step <= 0) {
            return;
        }
        int count = width / step;
        // A chunkHeight of 0 means the full height. A larger chunkHeight is capped at the view's
        // height.
        int maxHeight = chunkHeight > 0 ? Math.min(chunkHeight, height) : height;
        // Starting at 1 keeps the division below off zero. All-silent data then draws
        // minimum-height bars.
        int max = 1;
        for (byte b : rawData) {
            // The mask reads each byte as unsigned, 0..255.
            max = Math.max(max, b & 0xFF);
        }
        // For example, a width of 200 at progress 25 puts the played edge 50 px past the left
        // padding.
        float playedX = left + width * progress / 100f;
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < count; i++) {
            // Each bar shows the loudest sample of its slice of the data.
            int value = 0;
            if (rawData.length > 0) {
                // Each bar covers an even slice of the data. With 100 samples and 30 bars, bar 0
                // covers 0..2 and bar 1 covers 3..5. With fewer samples than bars, each bar still
                // takes at least one sample, so samples repeat.
                int from = i * rawData.length / count;
                int to = Math.max(from + 1, (i + 1) * rawData.length / count);
                for (int j = from; j < to && j < rawData.length; j++) {
                    value = Math.max(value, rawData[j] & 0xFF);
                }
            }
            // For example, with min 4, maxHeight 40, value 128, max 255 and expansion 1, the bar
            // is 4 + 36 × 128 / 255, about 22 px.
            float barHeight = minChunkHeight + (maxHeight - minChunkHeight) * expansion * value / max;
            float x = left + i * step;
            chunk.set(x, centerY - barHeight / 2f, x + chunkWidth, centerY + barHeight / 2f);
            // A corner radius of half the width rounds the bar's ends. A bar counts as played when
            // its left edge is before playedX.
            canvas.drawRoundRect(chunk, chunkWidth / 2f, chunkWidth / 2f, x < playedX ? playedPaint : restPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Without a listener, touches get the default View handling and do not seek.
        if (width <= 0 || listener == null) {
            return super.onTouchEvent(event);
        }
        // The touch position as a percentage, clamped. For example, x = 50 past the padding on a
        // 200 px width gives 25.
        float touched = Math.max(0f, Math.min(100f, (event.getX() - getPaddingLeft()) * 100f / width));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = event.getX();
                // onStartTracking gets the progress from before the touch. The new position
                // follows in onProgressChanged.
                listener.onStartTracking(progress);
                setProgress(touched);
                listener.onProgressChanged(progress, true);
                // Returning true on down is what delivers the later move and up events here.
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(touched);
                listener.onProgressChanged(progress, true);
                return true;
            case MotionEvent.ACTION_UP:
                setProgress(touched);
                listener.onStopTracking(progress);
                // A tap that did not drag is a click too.
                if (Math.abs(event.getX() - downX) < android.view.ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancel keeps the last dragged position and does not seek to the cancel point.
                listener.onStopTracking(progress);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
