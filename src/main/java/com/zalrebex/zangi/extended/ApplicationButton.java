/*
 * A Button that dims while touched. Touch down plays a fade-down animation, and release or cancel
 * plays a fade-up. If the finger is still held when the fade-down ends, the follow-up animation
 * animUp1 plays instead. The pressed flag links the two sides: dispatchTouchEvent sets it and the
 * fade-down listener reads it. Every constructor also applies fixed colors and text size.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalrebex.sociosnetwork.R;

public class ApplicationButton extends Button {
	private Animation animDown;
	private Animation animUp;
	private Animation animUp1;
	private Resources resources;

	/**
	 * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; the fade-down end listener reads it
	 * to decide whether animUp1 runs.
	 */
	private boolean pressed = false;

	public ApplicationButton(Context context) {
		super(context);
		resources = context.getResources();
		initAnim();

	}

	/**
	 * Must run after resources is assigned, because the color lookups use it; each constructor
	 * keeps that order. setTextSize(16) is in scaled pixels.
	 */
	private void initAnim() {
		setBackgroundColor(resources.getColor(R.color.color_dark_gray));
		setTextColor(resources.getColor(R.color.color_light_gray));
		setTextSize(16);
		animDown = AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_anim_down);
		animDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Still held after fading down: continue with the follow-up animation
				if (pressed) {
					startAnimation(animUp1);
				}

			}

		});
		animUp = AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_anim_up);
		animUp1 = AnimationUtils.loadAnimation(getContext(),
				R.anim.alpha_anim_up_after_down);

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressed = true;
			startAnimation(animDown);
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Cleared before animUp starts, so a fade-down end callback arriving afterwards does
			// not start animUp1 over the fade-up.
			pressed = false;
			startAnimation(animUp);
		}
		// The animations only change appearance; the event still reaches Button for normal click
		// handling.
		return super.dispatchTouchEvent(event);

	}

	public ApplicationButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = context.getResources();
		initAnim();
	}

	public ApplicationButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resources = context.getResources();
		initAnim();
	}

}
