/*
 * A LinearLayout that caps its measured width at 72% of the shorter screen side. It also caps its
 * height when the height attribute is set. The caps are computed once in the constructors.
 * onMeasure applies them by shrinking the parent's measure spec before normal LinearLayout
 * measurement.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.zalrebex.zangi.ViewStyles;
import com.zalrebex.zangi.utils.AppUtils;

public class BoundedLinearLayout extends LinearLayout {
    private final int mBoundedWidth;
    private final int mBoundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        // Zero means no height cap, because onMeasure only applies a positive bound.
        mBoundedHeight = 0;
        int[] screenSize = AppUtils.getCachedScreenSize(context);
        // Width is capped at 72% of the shorter screen side
        mBoundedWidth = Math.min(screenSize[0], screenSize[1]) * 72 / 100;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewStyles.BoundedView);
        // First dimension of the BoundedView styleable; when absent it is 0, leaving height
        // unbounded.
        mBoundedHeight = typedArray.getDimensionPixelSize(0, 0);
        int[] screenSize = AppUtils.getCachedScreenSize(context);
        // Example: a 1080x1920 screen gives 1080 * 72 / 100 = 777 pixels, with integer division
        // dropping the fraction.
        mBoundedWidth = Math.min(screenSize[0], screenSize[1]) * 72 / 100;
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Only narrows: a parent offering 600 px against a 777 px cap keeps 600. The original mode
        // is kept, so EXACTLY becomes exactly the cap and AT_MOST becomes at most the cap.
        if (mBoundedWidth > 0 && mBoundedWidth < width) {
            final int horizontalMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedWidth, horizontalMode);
        }

        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Same rule for height, skipped entirely when mBoundedHeight is 0.
        if (mBoundedHeight > 0 && mBoundedHeight < height) {
            final int verticalMode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mBoundedHeight, verticalMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
