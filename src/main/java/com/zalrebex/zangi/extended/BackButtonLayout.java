/*
 * A RelativeLayout whose touch dispatch is overridden but passes every event straight to the
 * standard handling.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BackButtonLayout extends RelativeLayout {

	public BackButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BackButtonLayout(Context context) {
		super(context);
	}

	public BackButtonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Delegates unchanged, so children receive touches exactly as in a plain RelativeLayout.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

}
