// Stand-in for com.rd.PageIndicatorView of the pageindicatorview library
// (com.romandanylyk:pageindicatorview, not served): a plain View that draws one dot per page and
// fills the selected one with the selected colour, following a ViewPager. Only the members the
// app calls; the animation settings are kept but not animated.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.viewpager.widget.ViewPager;

import com.rd.animation.type.AnimationType;

public class PageIndicatorView extends android.view.View implements ViewPager.OnPageChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count = 3;
    private int selection;
    private int radiusDp = 6;
    private int paddingDp = 8;
    private int selectedColor = 0xFF33AAFF;
    private int unselectedColor = 0xFFCCCCCC;
    private AnimationType animationType;
    private boolean dynamicCount;
    private boolean interactiveAnimation;

    public PageIndicatorView(Context context) {
        super(context);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
    }

    public void setDynamicCount(boolean dynamicCount) {
        this.dynamicCount = dynamicCount;
    }

    public void setInteractiveAnimation(boolean interactive) {
        interactiveAnimation = interactive;
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public int getUnselectedColor() {
        return unselectedColor;
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    /** Space between two dots, in dp. */
    public void setPadding(int paddingDp) {
        this.paddingDp = paddingDp;
        requestLayout();
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = Math.max(0, count);
        if (selection >= this.count) selection = Math.max(0, this.count - 1);
        requestLayout();
        invalidate();
    }

    public int getRadius() {
        return radiusDp;
    }

    public void setRadius(int radiusDp) {
        this.radiusDp = radiusDp;
        requestLayout();
    }

    public int getSelection() {
        return selection;
    }

    public void setSelection(int position) {
        if (position < 0 || position >= count) return;
        selection = position;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        if (pager == null) return;
        pager.removeOnPageChangeListener(this);
        pager.addOnPageChangeListener(this);
        if (pager.getAdapter() != null && dynamicCount) setCount(pager.getAdapter().getCount());
        setSelection(pager.getCurrentItem());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int diameter = dp(radiusDp) * 2;
        int width = count * diameter + Math.max(0, count - 1) * dp(paddingDp) + getPaddingLeft() + getPaddingRight();
        int height = diameter + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int radius = dp(radiusDp);
        int step = radius * 2 + dp(paddingDp);
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < count; i++) {
            float cx = getPaddingLeft() + radius + i * step;
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
