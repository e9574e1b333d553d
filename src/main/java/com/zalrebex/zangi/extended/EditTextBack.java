/*
 * An EditText that reports a Back key release, with its current text, to a registered listener.
 * onKeyPreIme runs before the input method sees the key, so callers can react to Back at that
 * point.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBack extends EditText {

    /**
     * Receives the control itself and its text at the moment Back was released.
     */
    public interface OnImeBackListener {

        public void onImeBack(EditTextBack ctrl, String text);
    }

    private OnImeBackListener mOnImeBack;

    public EditTextBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EditTextBack(Context context) {
        super(context);
    }

    public EditTextBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Only the release triggers the listener, so one Back press gives one call; nothing
            // happens while no listener is set.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Replaces any earlier listener; null stops the callbacks.
     */
    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        mOnImeBack = listener;
    }

}
