/*
 * Measures the on-screen soft keyboard by showing an invisible, zero-width popup that spans the
 * full height and resizes with the input method. Each layout pass of the popup's view recomputes
 * the keyboard height as the gap between the display height and the bottom of the visible frame.
 * It then hands that height and the current orientation to the registered listener. show() must be
 * called once the activity's content view is attached. setListener may come before or after, but
 * heights measured while no listener is set are dropped.
 */
package com.zalrebex.zangi.keypad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zalrebex.sociosnetwork.R;

public class KeypadPopup extends PopupWindow {

    private View keypadView;
    private View contentView;
    private Activity activity;
    private KeypadHeightListener listener;
    private int portraitHeight;
    private int landscapeHeight;

    public KeypadPopup(Activity activity, View view) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        keypadView = inflater.inflate(R.layout.hidden_popupwindow_for_keypad, null, false);
        setContentView(keypadView);

        // ADJUST_RESIZE makes the popup window shrink when the keyboard opens, and that is what
        // moves the visible frame bottom measured in updateKeypadHeight.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
        contentView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup out of sight, while the match-parent height lets it span the
        // screen so its visible frame tracks the keyboard.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        // Fires on every layout pass of the popup, including the one after each keyboard resize.
        keypadView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (keypadView != null) {
                updateKeypadHeight();
            }
        });
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    @SuppressWarnings("deprecation")
    private void updateKeypadHeight() {
        final Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        final Rect rect = new Rect();
        keypadView.getWindowVisibleDisplayFrame(rect);
        final int orientation = getOrientation();


        // For example, a 1920-pixel display whose visible frame ends at 1100 gives 820. With no
        // keyboard the frame reaches the display bottom and the result is 0.
        final int height = screenSize.y - rect.bottom;

        // A zero height is reported without touching the stored per-orientation heights.
        if (height == 0) {
                dispatchHeightChange(0, orientation);
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitHeight = height;
                dispatchHeightChange(height, orientation);
            } else {
                landscapeHeight = height;
                dispatchHeightChange(height, orientation);
            }
        }
    }

    public void show() {
        // Showing needs the content view's window token, so calls made before the activity window
        // is attached do nothing; repeated calls while already showing are ignored too.
        if (!isShowing() && contentView.getWindowToken() != null) {
            // A fully transparent background keeps the popup invisible.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void setListener(KeypadHeightListener listener) {
        this.listener = listener;
    }

    private void dispatchHeightChange(int height, int orientation) {
        if (listener != null) {
            listener.onKeypadHeightChanged(height, orientation);
        }
    }
}
