package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that tells its listener when the soft keyboard opens or closes, seen as the
 * height it is offered shrinking or growing back. delta is the height the keyboard
 * took when it last opened.
 */
public class SoftKeyboardHandledLinearLayout extends LinearLayout {

    public interface KeyboardVisibilityListener {
        void onKeyboardShown();

        void onKeyboardHidden();
    }

    public int delta;
    private boolean keyboardShown;
    private KeyboardVisibilityListener listener;

    public SoftKeyboardHandledLinearLayout(Context context) {
        super(context);
    }

    public SoftKeyboardHandledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoftKeyboardVisibilityChangeListener(KeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure runs after this, so getHeight() still holds the last layout's height.
        // Before the first layout it is 0, and nothing fires.
        int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        // Any shrink while closed counts as the keyboard opening. For example, a height of 1800
        // offered 1100 sets delta to 700.
        if (actualHeight > proposedHeight && !keyboardShown) {
            keyboardShown = true;
            // Set only on opening and kept after closing.
            delta = actualHeight - proposedHeight;
            if (listener != null) {
                listener.onKeyboardShown();
            }
        } else if (actualHeight < proposedHeight && keyboardShown) {
            keyboardShown = false;
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
