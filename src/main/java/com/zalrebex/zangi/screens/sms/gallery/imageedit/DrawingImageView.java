/*
 * A view that shows one freehand stroke as it is being drawn, or a single text string, and that
 * can replay saved strokes onto a bitmap. Touch input has to arrive as touch_start, then any
 * number of touch_move calls, then touch_up, which returns the path so it can be stored in a
 * DrawingAction. textPaint decides the mode: when it is set, onDraw shows the text, and
 * touch_start clears it to go back to drawing the path. Static helpers supply the default stroke
 * and text paints.
 */
package com.zalrebex.zangi.screens.sms.gallery.imageedit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.utils.AppUtils;

import java.util.List;

public class DrawingImageView extends View {

    /**
     * This is the smallest move, in pixels on either axis, that adds a new curve segment.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private static final String TAG = "myLogs";
    private PathParcelable mPath;
    private Paint mPaint;
    private TextPaint textPaint;
    private float lastX;
    private float lastY;
    private String text;

    /**
     * The caller's Paint object is kept as it is, so drawByPath changes that same object's stroke
     * width.
     */
    public DrawingImageView(Context context, Paint paint, ViewGroup.LayoutParams layoutParams) {
        super(context);
        textPaint = null;
        mPath = new PathParcelable();
        mPaint = paint;
        setLayoutParams(layoutParams);
    }

    public DrawingImageView(Context context, int color, float widthStroke, ViewGroup.LayoutParams layoutParams) {
        super(context);
        textPaint = null;
        mPath = new PathParcelable();
        mPaint = getPaint(context);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(widthStroke);
        setLayoutParams(layoutParams );
    }

    public void touch_start(float x, float y) {
        textPaint = null;
        mPath.moveTo(x, y);
        lastX = x;
        lastY = y;
        invalidate();
    }

    public void touch_move(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The last point is the control point and the midpoint is the end, which smooths the
            // line. For example, moving from (0,0) to (10,4) curves to (5,2).
            mPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            invalidate();
        }
    }

    public PathParcelable touch_up() {
        // Each quadTo ends at a midpoint, so this line carries the stroke out to the last touch
        // point.
        mPath.lineTo(lastX, lastY);
        invalidate();
        // The same path object goes back to the caller, and later touch calls keep adding to it.
        return mPath;
    }


    public void drawText(String text, TextPaint textPaint) {
        this.textPaint = textPaint;
        this.text = text;
        invalidate();
    }

    public static Bitmap drawByCanvasOnBitmap(Context context, Bitmap bitmap, List<DrawingAction> list) {
        // Canvas needs a mutable bitmap, and the actions are painted directly onto the bitmap
        // passed in.
        Canvas canvas = new Canvas(bitmap);

        for (DrawingAction action : list) {
            Matrix matrix = new Matrix();

            // Every action is drawn as a stroked path whatever its tool, and its text is not drawn
            // here.
            Paint paint = getPaint(context);
            // For example, an action drawn at 1080x1920 and replayed on a 540x960 bitmap gives sx
            // = sy = 0.5, so a stroke width of 50 becomes 25.
            float sy = (float) bitmap.getHeight() / action.originalHeight;
            float sx = (float) bitmap.getWidth() / action.originalWidth;

            matrix.setScale(sx, sy);

            paint.setColor(action.color);
            // Stroke width is scaled with the path, so lines keep their size relative to the image.
            paint.setStrokeWidth(action.strokeWidth * Math.min(sx, sy));

            Path path = new Path();
            path.addPath(action.path, matrix);
            canvas.drawPath(path, paint);
        }

        return bitmap;
    }

    /**
     * The path and the stroke width are scaled by the same factor. The width builds up over calls:
     * 20 scaled by 1.5 becomes 30, then 45 on the next call.
     */
    public void drawByPath(PathParcelable path, float scale) {
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        float strokeWidth = mPaint.getStrokeWidth();
        float newStrokeWidth = strokeWidth * scale;
        mPaint.setStrokeWidth(newStrokeWidth);
        mPath.addPath(path, matrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textPaint == null) {
            canvas.drawPath(mPath, mPaint);
        } else {
            // The text is drawn with its baseline at a fixed position of 100 pixels on each axis.
            canvas.drawText(text, 100, 100, textPaint);
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * This gives a new stroke paint in the stroke_blue colour, 25dp wide, with round joins and
     * caps, so short strokes look like dots.
     */
    public static Paint getPaint(Context context) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paint.setColor(context.getColor(R.color.stroke_blue));
        } else {
            paint.setColor(context.getResources().getColor(R.color.stroke_blue));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(AppUtils.scaleDpToPx(25));
        return paint;
    }

    public static TextPaint getTextPaint(Context context) {
        TextPaint textPaint = new TextPaint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textPaint.setColor(context.getColor(R.color.stroke_blue));
        } else {
            textPaint.setColor(context.getResources().getColor(R.color.stroke_blue));
        }
        textPaint.setTextSize(AppUtils.scaleDpToPx(10));
        return textPaint;
    }
}
