/*
 * An ImageButton that dims on touch: ACTION_DOWN starts a fade-down, and a finger still held when
 * it ends gets the follow-up animUp1. Any move, release, outside touch or cancel clears the
 * pressed flag and fades back up. A scroll event clears the flag and drops the animation without
 * fading. The flag is shared between dispatchTouchEvent and the fade-down listener.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.zalrebex.sociosnetwork.R;

public class DialerButton extends ImageButton {
    private Animation animDown;
    private Animation animUp;
    private Animation animUp1;

    /**
     * Read by the fade-down end listener; cleared before animUp or clearAnimation so a late end
     * callback does not start animUp1.
     */
    private boolean pressed = false;

    public DialerButton(Context context) {
        super(context);
        initAnim();
    }

    public DialerButton(Context context, AttributeSet attrs)    {
        super(context, attrs);
        initAnim();
    }

    public DialerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAnim();
    }

    private void initAnim() {
        animDown = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_down);
        animDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // If the fade-down is set to repeat, the view's animation is removed at its first
                // repeat.
                clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Still held after fading down: continue with the follow-up animation
                if (pressed) {
                    startAnimation(animUp1);
                }
            }

        });
        animUp = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up);
        animUp1 = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_anim_up_after_down);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                startAnimation(animDown);
                break;

            case MotionEvent.ACTION_UP:
            // Any move event, even a small one inside the button, ends the pressed state and fades
            // up.
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                startAnimation(animUp);
                break;

            // A scroll ends the press without the fade-up animation.
            case MotionEvent.ACTION_SCROLL:
                pressed = false;
                clearAnimation();
                break;

        }
        // The event is always passed on, so clicks work whatever the animation state.
        return super.dispatchTouchEvent(event);
    }

}
