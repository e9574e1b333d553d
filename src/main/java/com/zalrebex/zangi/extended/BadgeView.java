package com.zalrebex.zangi.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

/**
 * A round count badge pinned to the top end corner of one tab of a TabLayout. It starts hidden;
 * show() pops it in and hide() removes it from sight.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        // At least as wide as it is high, so one digit shows as a circle. The radius of half the
        // height turns wider counts into a pill.
        int size = dp(18);
        setMinWidth(size);
        setHeight(size);
        setPadding(dp(4), 0, dp(4), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(229, 57, 53));
        background.setCornerRadius(size / 2f);
        setBackground(background);
        // Kept out of layout until show() is called.
        setVisibility(View.GONE);

        TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
        if (tab == null) {
            // Fails at once rather than leaving a badge that is never attached.
            throw new IllegalArgumentException("No tab at " + tabIndex);
        }
        // Uses the tab's custom view if that is a ViewGroup, else the tab's own view.
        ViewGroup host = tab.getCustomView() instanceof ViewGroup ? (ViewGroup) tab.getCustomView() : tab.view;
        if (host instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            host.addView(this, params);
        } else if (host instanceof FrameLayout) {
            host.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size, Gravity.TOP | Gravity.END));
        } else {
            // Other hosts get no corner rules; where the badge sits depends on that container.
            host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, size));
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Shows the badge with the first animation, then plays the second once it ends. */
    public void show(Animation first, final Animation second) {
        setVisibility(View.VISIBLE);
        // This replaces any listener already set on first.
        first.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // second starts only when first ends.
                startAnimation(second);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(first);
    }

    public void hide() {
        clearAnimation();
        setVisibility(View.GONE);
    }
}
