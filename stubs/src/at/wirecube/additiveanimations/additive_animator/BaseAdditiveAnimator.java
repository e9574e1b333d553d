// Stand-in for BaseAdditiveAnimator of the additive_animations library (at.wirecube, not served):
// collects target values for one or more views and animates them with one ValueAnimator, from the
// values the views have when start() runs. Only the members the app calls; animations are not
// added on top of running ones as the library does.
package at.wirecube.additiveanimations.additive_animator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdditiveAnimator<T extends BaseAdditiveAnimator<T>> {
    private final List<View> targets = new ArrayList<>();
    private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    private Float alpha, translationX, translationY;
    private Integer width, height, backgroundColor;

    protected BaseAdditiveAnimator(View... views) {
        for (View view : views) {
            if (view != null) targets.add(view);
        }
    }

    protected abstract T self();

    public T setDuration(long duration) {
        animator.setDuration(duration);
        return self();
    }

    public T addListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
        return self();
    }

    public T addUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        animator.addUpdateListener(listener);
        return self();
    }

    public T alpha(float alpha) {
        this.alpha = alpha;
        return self();
    }

    public T translationX(float translationX) {
        this.translationX = translationX;
        return self();
    }

    public T translationY(float translationY) {
        this.translationY = translationY;
        return self();
    }

    public T width(int width) {
        this.width = width;
        return self();
    }

    public T height(int height) {
        this.height = height;
        return self();
    }

    public T backgroundColor(int color) {
        this.backgroundColor = color;
        return self();
    }

    public void start() {
        final int count = targets.size();
        final float[] fromAlpha = new float[count], fromX = new float[count], fromY = new float[count];
        final int[] fromWidth = new int[count], fromHeight = new int[count], fromColor = new int[count];
        for (int i = 0; i < count; i++) {
            View view = targets.get(i);
            fromAlpha[i] = view.getAlpha();
            fromX[i] = view.getTranslationX();
            fromY[i] = view.getTranslationY();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            fromWidth[i] = params != null && params.width > 0 ? params.width : view.getWidth();
            fromHeight[i] = params != null && params.height > 0 ? params.height : view.getHeight();
            Drawable background = view.getBackground();
            fromColor[i] = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
        }
        final ArgbEvaluator argb = new ArgbEvaluator();
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = animation.getAnimatedFraction();
                for (int i = 0; i < count; i++) {
                    View view = targets.get(i);
                    if (alpha != null) view.setAlpha(fromAlpha[i] + (alpha - fromAlpha[i]) * f);
                    if (translationX != null) view.setTranslationX(fromX[i] + (translationX - fromX[i]) * f);
                    if (translationY != null) view.setTranslationY(fromY[i] + (translationY - fromY[i]) * f);
                    if (backgroundColor != null) view.setBackgroundColor((Integer) argb.evaluate(f, fromColor[i], backgroundColor));
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    if (params != null && (width != null || height != null)) {
                        if (width != null) params.width = Math.round(fromWidth[i] + (width - fromWidth[i]) * f);
                        if (height != null) params.height = Math.round(fromHeight[i] + (height - fromHeight[i]) * f);
                        view.setLayoutParams(params);
                    }
                }
            }
        });
        animator.start();
    }
}
