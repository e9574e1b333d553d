/*
 * A seek bar that paints its track as a rounded colour gradient and turns the user's thumb
 * position into an opaque colour for a listener. Each constructor builds the track, range and
 * start position through initializing, then registers the bar as its own change listener. Only
 * user-driven changes are turned into colours, and they go straight to the listener, so
 * setListener has to be called before the user can drag the thumb.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.zalrebex.zangi.utils.AppUtils;

public class ColorPaletteSeekBar extends androidx.appcompat.widget.AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG_DRAW = "myDrawLogs";
    ColorChangeListener listener;

    public ColorPaletteSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    public ColorPaletteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    public ColorPaletteSeekBar(Context context) {
        super(context);
        initializing();
        setOnSeekBarChangeListener(this);
    }

    private void initializing() {
        // The gradient runs across 240dp converted to pixels, and MIRROR tiling reflects it past
        // that width, so a wider bar repeats the colours backwards.
        int circleSize = AppUtils.scaleDpToPx(240);
        int barHeight = AppUtils.scaleDpToPx(10);

        Shader shader = new LinearGradient(0, 0, circleSize, 0, new int[]{
                Color.BLACK,
                Color.BLUE,
                Color.GREEN,
                Color.CYAN,
                Color.RED,
                Color.MAGENTA,
                Color.YELLOW,
                Color.WHITE},
                null,
                Shader.TileMode.MIRROR);
        // The corner radius equals the bar height; the eight values are x and y radius pairs for
        // each corner.
        float barWidth = barHeight * 1f;
        // same radius for all four corners
        RoundRectShape rs = new RoundRectShape(
                new float[]{
                        barWidth,
                        barWidth,
                        barWidth,
                        barWidth,
                        barWidth,
                        barWidth,
                        barWidth,
                        barWidth
                },
                null,
                null);
        // Initialize the shape drawable
        ShapeDrawable progressDrawable = new ShapeDrawable(rs);
        progressDrawable.getPaint().setShader(shader);
        setProgressDrawable(progressDrawable);
        // On API 24 alone the track is drawn as one piece under the thumb rather than split around
        // it.
        if (Build.VERSION.SDK_INT == 24) {
            setSplitTrack(false);
        }
        // The range is 0 to 1791. The start value 680 falls in the third 256-step segment, but it
        // sets no colour, because a programmatic change is not from the user.
        setMax(1280 + 256 + 255);
        setProgress(680);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Here i is the progress and b tells whether the user caused the change.
        if (b) {
            int value = i;
            int red = 0;
            int green = 0;
            int blue = 0;
            // map the progress onto a colour ramp, one 256-step segment at a time
            if (value < 256) {
                red = 0;
                green = 0;
                blue = value;
            } else if (value < 256 * 2) {
                red = 0;
                green = value % 256;
                blue = 256 - value % 256;
            } else if (value < 256 * 3) {
                red = 0;
                green = 255;
                blue = value % 256;
            } else if (value < 256 * 4) {
                red = value % 256;
                green = 256 - value % 256;
                blue = 256 - value % 256;
            } else if (value < 256 * 5) {
                red = 255;
                green = 0;
                blue = value % 256;
            } else if (value < 256 * 6) {
                red = 255;
                green = value % 256;
                blue = 256 - value % 256;
            } else if (value >= 256 * 7) {
                red = 0;
                green = 0;
                blue = 0;
            } else {
                red = 255;
                green = 255;
                blue = value % 256;
            }
            // Alpha is always 255, so the colour passed on is fully opaque.
            int color = Color.argb(255, red, green, blue);
            listener.setColorChange(color);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * This stores the receiver for colour changes; with only one field, a new listener replaces
     * the old one.
     */
    public void setListener(ColorChangeListener listener) {
        this.listener = listener;
    }
}
